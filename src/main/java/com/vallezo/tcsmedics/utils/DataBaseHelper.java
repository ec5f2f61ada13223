package com.vallezo.tcsmedics.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elletor.utils.StorageUtils;

import java.io.File;

/**
 * The downloaded medicines base, which lives in the cache directory. DB_PATH is the place older
 * versions kept it in.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "medicaments.sqlite";
	public static final String DB_PATH = "/data/data/com.vallezo.tcsmedics/databases/";

	private final String mPath;
	private SQLiteDatabase mDataBase;

	public DataBaseHelper(Context context) {
		super(context, getPath(context), null, 1);
		mPath = getPath(context);
	}

	private static String getPath(Context context) {
		return StorageUtils.getCacheDirectory(context).getAbsolutePath() + "/" + DB_NAME;
	}

	public static boolean checkDataBase(Context context) {
		return new File(getPath(context)).exists();
	}

	public static boolean oldPlaceExist() {
		return new File(DB_PATH + DB_NAME).exists();
	}

	public void openDataBase() {
		mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	@Override
	public synchronized void close() {
		if (mDataBase != null) {
			mDataBase.close();
			mDataBase = null;
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
