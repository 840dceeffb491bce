package kk.cleaner.junk_clean;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import kk.cleaner.activity.UILApplication;
import kk.cleaner.util.StoragePermissionHelper;

/**
 * Deletes a file, or a folder with its content. A path under the root that the app cannot write
 * through files is deleted through the document tree the user granted for that root.
 */
public class FileDeleter {

	public static void delete(String path) throws IOException {
		String root = StoragePermissionHelper.getExternalStoragePath();
		if (root == null || !(path + "/").startsWith(root + "/")) {
			FileUtils.forceDelete(new File(path));
			return;
		}
		Context context = UILApplication.getAppContext();
		String treeUri = PreferenceManager.getDefaultSharedPreferences(context).getString("storage_test_external_uri", null);
		if (treeUri == null) {
			throw new IOException("No write access to " + root);
		}
		// The granted tree is the root itself: walk down it by the path's names below the root.
		DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
		for (String name : path.substring(root.length()).split("/")) {
			if (document != null && !name.isEmpty()) {
				document = document.findFile(name);
			}
		}
		if (document == null || !document.delete()) {
			throw new IOException("Cannot delete " + path);
		}
	}
}
