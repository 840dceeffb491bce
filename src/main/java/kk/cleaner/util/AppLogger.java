package kk.cleaner.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import kk.cleaner.activity.UILApplication;

public class AppLogger {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * The root of each mounted storage volume, the primary one first. Besides the primary external
	 * storage, each volume holds an app folder ".../Android/data/<package>/files" (null when the
	 * volume is not mounted), and the part before "/Android/" is its root.
	 */
	public static ArrayList<String> getStorageRoots() {
		ArrayList<String> roots = new ArrayList<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		for (File dir : UILApplication.getAppContext().getExternalFilesDirs(null)) {
			if (dir == null) continue;
			String path = dir.getAbsolutePath();
			int i = path.indexOf("/Android/");
			String root = i > 0 ? path.substring(0, i) : path;
			if (!roots.contains(root)) roots.add(root);
		}
		return roots;
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Ads are not part of this build (see AdLoader), so the screens always lay out without them. */
	public static boolean isAdEnabled(Context context) {
		return false;
	}
}
