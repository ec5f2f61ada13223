package com.elletor.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

	/**
	 * The app's external cache directory when there is one, else its internal cache directory.
	 */
	public static File getCacheDirectory(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
