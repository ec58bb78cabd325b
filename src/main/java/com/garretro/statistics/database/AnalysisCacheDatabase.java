/*
 * A single SQLite table that caches analytics records. Each row stores a type, the MD5 of its
 * plain content, the content base64-encoded, and a creation time. Writers call insertEvent. Upload
 * code reads row ids and decoded contents per type, then deletes rows by id list or type. Grouped
 * reads collapse rows with the same md5 into one. Every access lazily opens one shared
 * SQLiteDatabase handle through ensureReadable or ensureWritable.
 */
package com.garretro.statistics.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.garretro.statistics.device.Utils;
import com.garretro.statistics.event.CacheEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class AnalysisCacheDatabase extends SQLiteOpenHelper {
	private static final String TAG = "DataBaseHelper";
	private static final String DB_NAME = "analysis_cache.db";
	private static final String TABLE_NAME = "analysis_cache_";
	private static final int DB_VERSION = 1;
	private static Context mContext = null;
	private static AnalysisCacheDatabase instance = null;
	/**
	 * _id autoincrements, so ids only grow. y_md5 lets reads collapse duplicates and lets
	 * deleteByIds remove every copy.
	 */
	private static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "y_type text, " + "y_md5 text, y_content text, y_create_time  text)";
	private SQLiteDatabase database;

	/**
	 * Returns the helper created on the first call. A later context only replaces the static
	 * field; the helper keeps the one it was built with.
	 */
	public static AnalysisCacheDatabase getInstance(Context context) {
		mContext = context;
		if (instance == null) {
			instance = new AnalysisCacheDatabase(mContext);
		}
		return instance;
	}

	private AnalysisCacheDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// On API 11 and up the constructor opens the writable handle at once to enable write-ahead
		// logging, so later ensureReadable calls reuse that writable handle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.ensureWritable();
			database.enableWriteAheadLogging();
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		onCreate(database);
	}

	/**
	 * Hashes the plain content but stores it base64-encoded; the read methods turn it back with
	 * Utils.decode. For example, inserting the same JSON twice gives two rows with one md5, and
	 * grouped reads report only one of them.
	 */
	public final void insertEvent(CacheEntry event) {
		this.ensureWritable();
		ContentValues values = new ContentValues();
		values.put("y_type", event.getType());
		values.put("y_md5", Utils.md5(event.getContent()));
		values.put("y_content", Utils.base64Encode(event.getContent().getBytes()));
		values.put("y_create_time", Utils.formatTimeMillis(System.currentTimeMillis()));
		database.insert(TABLE_NAME, null, values);
	}

	@SuppressWarnings("unused")
	private ArrayList queryEvents(String type) {
		ArrayList list = new ArrayList();
		this.ensureReadable();
		Cursor cursor;
		
		int nRows;
		if ((nRows = (cursor = this.database.rawQuery("select _id, y_type, y_md5, y_content, y_create_time from " + TABLE_NAME
				+ " where y_type= ? group by y_md5", new String[] { type })).getCount()) > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < nRows; i++) {
				CacheEntry entry = new CacheEntry();
				entry.setType(cursor.getString(1));
				entry.setMd5(cursor.getString(2));
				entry.setContent(Utils.decode(cursor.getString(3)));
				entry.setCreateTime(cursor.getString(4));
				list.add(entry);
				cursor.moveToNext();
			}
		}

		cursor.close();
		return list;
	}

	@SuppressWarnings("unused")
	private String queryContents(String type) {
		String rt = "";
		this.ensureReadable();
		Cursor cursor;
		
		int nRows;
		if ((nRows = (cursor = this.database.rawQuery("select y_content from " + TABLE_NAME + " where y_type = ? group by y_md5",
				new String[] { type })).getCount()) > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < nRows; i++) {
				rt = rt + "," + Utils.decode(cursor.getString(0));
				cursor.moveToNext();
			}

			rt = rt.substring(1);
		}

		cursor.close();
		return rt;
	}

	/**
	 * Joins ids into a list such as "3,7,9". Each row prepends a comma and substring(1) drops the
	 * first, so zero rows give an empty string. Grouping by y_md5 makes SQLite return one id per
	 * distinct content.
	 */
	public final String queryIds(String type) {
		String rt = "";
		this.ensureReadable();
		Cursor cursor;
		int nRows;
		if ((nRows = (cursor = this.database.rawQuery("select _id from " + TABLE_NAME + " where y_type = ? group by y_md5",
				new String[] { type })).getCount()) > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < nRows; i++) {
				rt = rt + "," + cursor.getInt(0);
				cursor.moveToNext();
			}
			rt = rt.substring(1);
		}

		cursor.close();
		return rt;
	}

	/**
	 * types is placed into the SQL as written, so the caller passes a ready list of quoted
	 * literals such as 'a','b'. The result uses the same comma format as queryIds.
	 */
	public final String queryIdsIn(String types) {
		String rt = "";
		this.ensureReadable();
		Cursor cursor;
		int nRows;
		if ((nRows = (cursor = this.database.rawQuery("select _id from " + TABLE_NAME + " where y_type in (" + types + " ) group by y_md5",
				null)).getCount()) > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < nRows; i++) {
				rt = rt + "," + cursor.getInt(0);
				cursor.moveToNext();
			}
			rt = rt.substring(1);
		}

		cursor.close();
		return rt;
	}

	/**
	 * Builds "[c1,c2]" from the decoded contents and parses it, so each stored content must itself
	 * be a JSON value. Zero rows give "[]", and a parse error returns an empty array instead of
	 * throwing.
	 */
	public final JSONArray queryContentsAsJsonArray(String type) {
		String rt = "";
		this.ensureReadable();
		Cursor cursor;
		int nRows;
		if ((nRows = (cursor = this.database.rawQuery("select y_content from " + TABLE_NAME + " where y_type = ? group by y_md5",
				new String[] { type })).getCount()) > 0) {
			cursor.moveToFirst();
			for (int i = 0; i < nRows; i++) {
				rt = rt + "," + Utils.decode(cursor.getString(0));
				cursor.moveToNext();
			}
			rt = rt.substring(1);
		}

		cursor.close();
		try {
			return new JSONArray("[" + rt + "]");
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}

	@SuppressWarnings("unused")
	private void deleteAll() {
		this.ensureWritable();
		database.delete(TABLE_NAME, null, null);
	}

	@SuppressWarnings("unused")
	private void deleteById(String id) {
		this.ensureWritable();
		database.delete(TABLE_NAME, " _id = ? ", new String[] { id });
	}

	// Removes the given rows and every row sharing an md5 with one of them.
	public final void deleteByIds(String ids) {
		this.ensureWritable();
		// ids must be a non-empty comma list of integers as produced by queryIds. The md5 subquery
		// also removes the duplicate rows that grouped reads hid, so sending one copy clears all
		// copies.
		database.delete(TABLE_NAME, "y_md5 IN (SELECT md FROM (SELECT  y_md5 md FROM " + TABLE_NAME + " WHERE _id IN (" + ids + "))a) OR " + "_id IN ("
				+ ids + ") ", null);
	}

	public final void deleteByType(String type) {
		this.ensureWritable();
		database.delete(TABLE_NAME, " y_type =  ? ", new String[] { type });
	}

	public final void deleteByTypes(String types) {
		this.ensureWritable();
		// Takes the same literal list format as queryIdsIn and removes every row of those types in
		// one statement.
		database.delete(TABLE_NAME, " y_type in (" + types + " )", null);
	}

	/**
	 * Counts every row of the type, duplicates included, unlike the grouped reads. It returns 0
	 * when no row comes back.
	 */
	public final int countByType(String type) {
		this.ensureReadable();
		Cursor cursor;
		if ((cursor = this.database.rawQuery("select count(1) from " + TABLE_NAME + " where y_type = ? ", new String[] { type })) != null
				&& cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		}
		return 0;
	}

	@Override
	public final synchronized void close() {
		super.close();
		if (this.database != null && this.database.isOpen()) {
			database.close();
			database = null;
		}

	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		this.close();
	}

	/**
	 * Both ensure methods reuse whatever handle is cached. A handle cached by ensureReadable is
	 * kept by ensureWritable, and a writable one serves reads.
	 */
	private void ensureWritable() {
		if (database == null) {
			database = this.getWritableDatabase();
		}

	}

	private void ensureReadable() {
		if (database == null) {
			database = this.getReadableDatabase();
		}

	}
}
