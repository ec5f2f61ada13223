/*
 * Form input checks: a null-safe emptiness test and a regular-expression test of e-mail shape.
 */
package com.elletor.utils;

import java.util.regex.Pattern;

public class FormUtils {

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isValidEmail(String email) {
		// A null address gives false, and matches() requires the whole string to fit the pattern,
		// not just a part of it.
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}
}
