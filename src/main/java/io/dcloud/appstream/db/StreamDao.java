/*
 * Stores, per download url, the total length and the bytes already saved in one SQLite table, so a
 * download can resume. One shared instance is built from the application context. Callers must
 * call openDateBase before isExist, insert, update or delete, which all use the handle it opens,
 * and call closeDatabase when done. Opens are counted, so the database closes only when its last
 * user closes it.
 */
package io.dcloud.appstream.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Remembers partly downloaded files, so a download resumes where it stopped. The download threads
 * share one instance; the database stays open while any of them uses it.
 */
public class StreamDao extends SQLiteOpenHelper {
	private static final String TABLE = "stream_download";
	private static StreamDao sInstance;
	private SQLiteDatabase mDb;
	/**
	 * Number of openDateBase calls not yet matched by closeDatabase; the handle is open while this
	 * is above zero.
	 */
	private int mOpenCount = 0;

	private StreamDao(Context context) {
		super(context, "stream_download.db", null, 1);
	}

	public static synchronized StreamDao getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StreamDao(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, length INTEGER, complete_size INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void openDateBase() {
		// Only the first of several nested opens fetches the handle, so two opens followed by one
		// close leave it open.
		if (mOpenCount++ == 0) {
			mDb = getWritableDatabase();
		}
	}

	public synchronized void closeDatabase() {
		// A close with nothing open is ignored, so the count never drops below zero.
		if (mOpenCount > 0 && --mOpenCount == 0) {
			close();
			mDb = null;
		}
	}

	/** The record of this file, or null. */
	public synchronized StreamDownloadModel isExist(String url) {
		Cursor c = mDb.query(TABLE, new String[] { "length", "complete_size" }, "url = ?",
				new String[] { url }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			StreamDownloadModel model = new StreamDownloadModel();
			model.setUrl(url);
			model.setLength(c.getInt(0));
			model.setCompleteSize(c.getInt(1));
			return model;
		} finally {
			c.close();
		}
	}

	public synchronized void insert(StreamDownloadModel model) {
		ContentValues values = new ContentValues();
		values.put("url", model.getUrl());
		values.put("length", model.getLength());
		values.put("complete_size", model.getCompleteSize());
		// Replacing on conflict makes a second insert for the same url overwrite its row instead
		// of failing.
		mDb.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void update(String url, int completeSize) {
		ContentValues values = new ContentValues();
		values.put("complete_size", completeSize);
		mDb.update(TABLE, values, "url = ?", new String[] { url });
	}

	public synchronized void delete(StreamDownloadModel model) {
		mDb.delete(TABLE, "url = ?", new String[] { model.getUrl() });
	}
}
