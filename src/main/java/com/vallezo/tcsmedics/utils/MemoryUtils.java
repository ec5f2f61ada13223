package com.vallezo.tcsmedics.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free storage in MB.
 */
public class MemoryUtils {

	private static final long MB = 1024 * 1024;

	/**
	 * 0 when no external storage is mounted.
	 */
	public static long getAvailableExternalMemorySize() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return 0;
		}
		return availableMb(Environment.getExternalStorageDirectory().getPath());
	}

	public static long getAvailableInternalMemorySize() {
		return availableMb(Environment.getDataDirectory().getPath());
	}

	private static long availableMb(String path) {
		StatFs stat = new StatFs(path);
		return (long) stat.getAvailableBlocks() * stat.getBlockSize() / MB;
	}
}
