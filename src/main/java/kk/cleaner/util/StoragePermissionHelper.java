package kk.cleaner.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import kk.cleaner.activity.UILApplication;

/**
 * Write access to a storage root that the app cannot write through files (a removable card). The
 * first-run test in UILApplication keeps that root in "storage_test_root"; once the user picks the
 * card's tree, AdvancedCleanActivity keeps its URI and the granted flag.
 */
public class StoragePermissionHelper {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(UILApplication.getAppContext());
	}

	// A root is writable when a file can be made in it.
	public static boolean isWritable(String root) {
		File probe = new File(root, ".storage_test_" + System.nanoTime());
		try {
			boolean created = probe.createNewFile();
			probe.delete();
			return created;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isPermissionRequired() {
		return getExternalStoragePath() != null;
	}

	public static boolean hasPermission() {
		return prefs().getBoolean("storage_test_external_storage_permission", false);
	}

	// The non-writable root, or null when every root is writable.
	public static String getExternalStoragePath() {
		return prefs().getString("storage_test_root", null);
	}

	// The picked tree comes back to the activity's onActivityResult.
	public static void requestPermission(Activity activity) {
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
	}
}
