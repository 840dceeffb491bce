// Stand-in for the phone's contacts provider (authority com.android.contacts), SQLite-backed.
package kk.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * Holds contacts, raw contacts (one per contact, carrying the account) and data rows (name and
 * phones) as on a phone. Inserts follow the contract: a raw_contacts row (account_name,
 * account_type) makes a contact; data rows (raw_contact_id, mimetype, data1, data2) give it its
 * display name (StructuredName) or a number (Phone). Queries: contacts (_id, display_name, lookup,
 * has_phone_number), data/phones (contact_id, data1 = number, data2 = type), raw_contacts. Delete:
 * contacts/lookup/KEY with an optional selection, removing the contact with its rows.
 */
public class ContactsStandIn extends ContentProvider {
	private static final String AUTHORITY = ContactsContract.AUTHORITY;
	private static final int CONTACTS = 1, PHONES = 2, RAW_CONTACTS = 3, DATA = 4, LOOKUP = 5;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "contacts/lookup/*", LOOKUP);
	}
	private SQLiteDatabase db;

	/** Registers a fresh, empty provider under com.android.contacts and returns it. */
	public static ContactsStandIn register() {
		return Robolectric.setupContentProvider(ContactsStandIn.class, AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = new Helper(getContext()).getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match == RAW_CONTACTS) {
			ContentValues raw = new ContentValues(values);
			// Each raw contact gets a contact of its own, whereas the real provider may join it to
			// an existing contact.
			raw.put("contact_id", db.insertOrThrow("contacts", "display_name", new ContentValues()));
			return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", null, raw));
		}
		if (match != DATA) {
			throw new IllegalArgumentException("Insert not supported: " + uri);
		}
		long id = db.insertOrThrow("data", null, values);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
			db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = "
					+ "(SELECT contact_id FROM raw_contacts WHERE _id = ?)",
					new Object[] { values.getAsString("data1"), values.getAsLong("raw_contact_id") });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != LOOKUP) {
			// Only lookup URIs delete here; the real provider also deletes through other contact
			// URIs.
			throw new IllegalArgumentException("Delete not supported: " + uri);
		}
		String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
		args[0] = uri.getLastPathSegment();
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		}
		Cursor c = db.query("contacts_view", new String[] { "_id" }, "lookup = ?"
				+ (selection == null ? "" : " AND (" + selection + ")"), args, null, null, null);
		int count = 0;
		while (c.moveToNext()) {
			String[] id = { c.getString(0) };
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
			db.delete("raw_contacts", "contact_id = ?", id);
			count += db.delete("contacts", "_id = ?", id);
		}
		c.close();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The real provider accepts updates; this stub throws on every one.
		throw new UnsupportedOperationException("The app makes no updates");
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, where the real provider names a MIME type.
		return null;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return "contacts_view";
		case PHONES:
			return "phones_view";
		case RAW_CONTACTS:
			return "raw_contacts";
		default:
			// Queries on the data URI throw here, though the real provider answers them.
			throw new IllegalArgumentException("Query not supported: " + uri);
		}
	}

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, null, null, 1); // in memory: every registered provider starts empty
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " contact_id INTEGER, account_name TEXT, account_type TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
					+ " mimetype TEXT, data1 TEXT, data2 INTEGER)");
			db.execSQL("CREATE VIEW phones_view AS SELECT data._id AS _id, raw_contact_id, contact_id,"
					+ " mimetype, data1, data2 FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id"
					+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			db.execSQL("CREATE VIEW contacts_view AS SELECT _id, display_name, '0r' || _id AS lookup,"
					+ " EXISTS (SELECT 1 FROM phones_view WHERE contact_id = contacts._id) AS has_phone_number"
					+ " FROM contacts");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
