/*
 * Keeps one shared adapter over the SQLite drug database managed by DataBaseHelper. getInstance
 * stores the caller's context statically, and each read method opens the database lazily when mDb
 * is null. The read methods then run a bound query on med_all or med_search, parse the JSON
 * columns into Document or Index objects, and either return them or hand them to DataManager. On
 * an SQLiteException, each read method clears the downloaded flag in default preferences and
 * deletes the database file from the cache directory. updateDatabase runs a multi-statement script
 * against the same handle.
 */
package com.vallezo.tcsmedics.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.Document;
import com.vallezo.tcsmedics.model.Index;
import com.vallezo.tcsmedics.model.TrackEvent;
import com.elletor.utils.StorageUtils;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseAdapter {
	private DataBaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static Context mContext;

	private static DatabaseAdapter mInstance;

	protected static final String TAG = "DataAdapter";

	/**
	 * Constructor - uses the current context to create the database helper
	 */
	private DatabaseAdapter() {
		// The helper is built from the static mContext, so getInstance must assign the context
		// before this constructor runs.
		mDbHelper = new DataBaseHelper(mContext);
	}

	public static DatabaseAdapter getInstance(Context ctx){
		// The context is replaced on every call, but an existing instance keeps the helper created
		// with the first context.
		mContext = ctx;
		if(mInstance == null)
			mInstance = new DatabaseAdapter();
		return mInstance;
	}

	/**
	 * Open the database if it exists.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could not be opened
	 */
	public DatabaseAdapter open() throws SQLException {
		try {
			// Only when the file check passes is the database opened, closed and reopened readable
			// into mDb; otherwise mDb keeps its previous value.
			if(DataBaseHelper.checkDataBase(mContext)){
				mDbHelper.openDataBase();
				mDbHelper.close();
				mDb = mDbHelper.getReadableDatabase();
			}
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>"+ mSQLException.toString());
			// Rethrown after logging so callers of open still see the failure.
			throw mSQLException;
		}
		return this;
	}

	/**
	 * Close the database.
	 */
	public void close() {
		mDbHelper.close();
		// Clearing mDb makes the next read or update call reopen through its mDb == null check.
		mDb = null;
	}

	public static void removeInstance(){
		// The next getInstance call then builds a fresh adapter and helper.
		mInstance = null;
	}

	public boolean readDBMedsWithAtcCode(Context context, String input){

		boolean isSuccess = false;

		if(mDb == null)
			open();

		ArrayList<Document> result = new ArrayList<Document>();

		Cursor cursor = null;
		String dbrequest = "select * from med_all where med_atccode like ?";

		try {
			// Each % is a LIKE wildcard, so input "A10" becomes "%%a10%%" and matches any ATC code
			// containing a10.
			cursor = mDb.rawQuery(dbrequest, new String[] { "%%" + input.toLowerCase() + "%%" });

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{

					try{
						// Each row's med_data column is one JSON document; a row with malformed
						// JSON is printed and skipped while the other rows are still added.
						Document doc = new Document(mContext, new JSONObject(cursor.getString(cursor.getColumnIndex("med_data"))));
						result.add(doc);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				cursor.close();
			}

		} catch (SQLiteException ex) {
			ex.printStackTrace();
			// Marks the data as not downloaded and deletes the cached database file, then falls
			// through with whatever rows were already collected.
			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(DataManager.PREFS_KEY_IS_DOWNLOADED, false).commit();
			new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()+"/"+DataBaseHelper.DB_NAME).delete();
		}

		// The list replaces DataManager's current documents even when empty, and success is judged
		// by reading that list back.
		DataManager.getInstance(context).setCurrentDocuments(result);

		if(DataManager.getInstance(context).getCurrentDocuments().size() > 0)
			isSuccess = true;

		return isSuccess;
	}

	public boolean readDBMedsFromSearch(Context context, String input){

		boolean isSuccess = false;

		if(mDb == null)
			open();

		// The search is tracked before the query runs, so failed or empty searches are recorded
		// too.
		TrackEvent event = new TrackEvent(context, TrackEvent.EventType.search, null, input);
		DataManager.getInstance(context).addTrackEvent(event);
		
		ArrayList<Document> result = new ArrayList<Document>();

		Cursor cursor = null;
		// Name matches get rank 1 and substance matches rank 2, then sort by rank and name.
		// Because rnk differs, a row matching both appears in each part.
		String dbrequest = "select * from (select 1 as rnk, * from med_search where LOWER(med_name) like ? union select 2 as rnk, * from med_search where LOWER(med_subst) like ?) tab order by rnk, med_name";
		// Lowercasing plus accent stripping turns "Éfferalgan" into "%%efferalgan%%"; the columns
		// are only lowercased by LOWER().
		String pattern = "%%" + removeAccents(input.toLowerCase()) + "%%";

		try {
			cursor = mDb.rawQuery(dbrequest, new String[] { pattern, pattern });

			if (cursor != null)
			{
				while (cursor.moveToNext())
				{

					try{
						JSONObject object = new JSONObject(cursor.getString(cursor.getColumnIndex("med_data")));
						// med_data here wraps an "item" object and a "childrens" array;
						// optJSONObject and optJSONArray yield null when a key is absent.
						Document doc = new Document(mContext, object.optJSONObject("item"));
						doc.populateChildren(mContext, object.optJSONArray("childrens"));
						result.add(doc);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				cursor.close();
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(DataManager.PREFS_KEY_IS_DOWNLOADED, false).commit();
			new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()+"/"+DataBaseHelper.DB_NAME).delete();
		}


		DataManager.getInstance(context).setCurrentDocuments(result);
		// Linked documents are resolved only after the new result list is in place.
		DataManager.getInstance(context).populateLinkedDocs();

		if(DataManager.getInstance(context).getCurrentDocuments().size() > 0)
			isSuccess = true;

		return isSuccess;
	}

	public ArrayList <Index> readDBIndexWithId(Context context, String input){

		if(mDb == null)
			open();

		ArrayList<Index> result = new ArrayList<Index>();

		Cursor cursor = null;
		String dbrequest = "select * from med_all where med_id = ?";

		try {
			cursor = mDb.rawQuery(dbrequest, new String[] { input.toLowerCase() });

			JSONArray indexArray = new JSONArray();

			if (cursor != null)
			{

				// Only the first matching row is read.
				if (cursor.moveToFirst())
				{
					try {
						// If index_data fails to parse, the empty array stays and an empty list is
						// returned.
						indexArray = new JSONArray(cursor.getString(cursor.getColumnIndex("index_data")));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				cursor.close();
			}

			for(int i=0; i<indexArray.length(); i++){
				result.add(new Index(indexArray.optJSONObject(i)));
			}

		} catch (SQLiteException ex) {
			ex.printStackTrace();
			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(DataManager.PREFS_KEY_IS_DOWNLOADED, false).commit();
			new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()+"/"+DataBaseHelper.DB_NAME).delete();
		}

		return result;
	}

	public String readDBHTMLWithId(Context context, String input){

		if(mDb == null)
			open();

		Cursor cursor = null;
		String dbrequest = "select * from med_all where med_id = ?";

		// Stays empty when no row matches or the query fails.
		String result = "";

		try {
			cursor = mDb.rawQuery(dbrequest, new String[] { input.toLowerCase() });

			if (cursor != null)
			{

				if (cursor.moveToFirst())
				{
					result = cursor.getString(cursor.getColumnIndex("med_html"));

				}
				cursor.close();
			}

		} catch (SQLiteException ex) {
			ex.printStackTrace();
			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(DataManager.PREFS_KEY_IS_DOWNLOADED, false).commit();
			new File(StorageUtils.getCacheDirectory(context).getAbsolutePath()+"/"+DataBaseHelper.DB_NAME).delete();
		}


		return result;
	}
	private String removeAccents(String input) {
	    // NFD splits accented letters into a base letter and combining marks, and the regex drops
	    // every non-ASCII char: "ç" becomes "c", while letters with no ASCII base vanish entirely.
	    return Normalizer.normalize(input, Normalizer.Form.NFD)
	            .replaceAll("[^\\p{ASCII}]", "");
	}

	public void updateDatabase(String query){

		if(mDb == null)
			open();

		if(mDb!=null){
			// Statements must end with ";" followed by a newline: "A;\nB;" splits into "A" and
			// "B;". Empty pieces are skipped and each piece runs alone through execSQL.
			String [] arrayQueries = query.split(";\n");
			for(String req : arrayQueries){
				if(!req.equals(""))
					mDb.execSQL(req);
			}
		}
	}
}
