/*
 * Static helpers for several jobs: persisting objects by Java serialisation in app-private files
 * named by key, and reading assets or files whole as UTF-8 text. It also checks connectivity and
 * opens a URL in a viewing activity. save and load must use the same key, since the key is the
 * file name.
 */
package com.elletor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Utils {

	/**
	 * Serialises the object into the app's private file named after the key.
	 */
	public static void save(Object object, String key, Context context) throws IOException {
		// MODE_PRIVATE replaces any earlier file under this key, and the object and everything it
		// references must be Serializable or writeObject throws.
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
		try {
			out.writeObject(object);
		} finally {
			out.close();
		}
	}

	/**
	 * Returns null when nothing was saved under the key.
	 */
	public static Object load(String key, Context context) throws IOException, ClassNotFoundException {
		if (!context.getFileStreamPath(key).exists()) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static String getStringFromAssets(Context context, String fileName) throws IOException {
		return readStream(context.getAssets().open(fileName));
	}

	/**
	 * Returns "" when the file can't be read.
	 */
	public static String getStringFromFile(File file) {
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Reads in 4 KB chunks until read returns -1 and decodes only once at the end, so multi-byte
	 * characters split across chunks stay whole. The stream is closed even when reading fails.
	 */
	private static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void openWebURL(String url, Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
