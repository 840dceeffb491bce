// Stand-in for the phone's external-storage documents provider (com.android.externalstorage.documents), file-backed.
package kk.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;

/**
 * Document id "primary:" + a relative path names that file under the primary external storage.
 * Answers what DocumentFile asks of a tree: a document's id and name, a folder's children, and
 * deleting a document (a folder with its content). Keeps the ids it deleted.
 */
public class DocumentsStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	public static final List<String> deletedIds = new ArrayList<String>();

	/** Registers a fresh provider under the phone's authority and returns it. */
	public static DocumentsStandIn register() {
		deletedIds.clear();
		return Robolectric.setupContentProvider(DocumentsStandIn.class, AUTHORITY);
	}

	private static File file(String documentId) {
		return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String documentId = DocumentsContract.getDocumentId(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		if (uri.getPath().endsWith("/children")) {
			String[] names = file(documentId).list();
			for (String name : names == null ? new String[0] : names) {
				addRow(cursor, projection, documentId + (documentId.endsWith(":") ? "" : "/") + name);
			}
		} else if (file(documentId).exists()) {
			addRow(cursor, projection, documentId);
		}
		return cursor;
	}

	private static void addRow(MatrixCursor cursor, String[] projection, String documentId) {
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			if (Document.COLUMN_DOCUMENT_ID.equals(projection[i])) row[i] = documentId;
			if (Document.COLUMN_DISPLAY_NAME.equals(projection[i])) row[i] = file(documentId).getName();
		}
		cursor.addRow(row);
	}

	// DocumentsContract.deleteDocument calls "android:deleteDocument" with the document's URI as "uri".
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if ("android:deleteDocument".equals(method)) {
			String documentId = DocumentsContract.getDocumentId((Uri) extras.getParcelable("uri"));
			try {
				FileUtils.forceDelete(file(documentId));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			deletedIds.add(documentId);
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
