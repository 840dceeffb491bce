// Stand-in for the phone's call-log provider (content://call_log/calls), SQLite-backed.
package kk.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

/**
 * One table of calls with the columns the app reads (_id, number, name, numberlabel, date,
 * duration, type): insert, query with the caller's selection and sort, delete by selection.
 */
public class CallLogStandIn extends ContentProvider {
	private SQLiteDatabase db;

	/** Registers a fresh, empty provider under call_log and returns it. */
	public static CallLogStandIn register() {
		return Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) { // in memory: starts empty
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
						+ " name TEXT, numberlabel TEXT, date INTEGER, duration INTEGER, type INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app makes no updates");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String table(Uri uri) {
		if (!"calls".equals(uri.getPath().substring(1))) {
			throw new IllegalArgumentException("Not supported: " + uri);
		}
		return "calls";
	}
}
