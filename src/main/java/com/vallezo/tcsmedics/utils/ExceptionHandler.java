/*
 * Reports any exception only by printing its stack trace to standard error.
 */
package com.vallezo.tcsmedics.utils;

import android.content.Context;

public class ExceptionHandler {
	
	public static void handleException(Context context, Exception e){
		e.printStackTrace();
	}
	
}
