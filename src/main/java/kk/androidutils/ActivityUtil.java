/*
 * Helpers for the Android package manager and activity manager: they read an installed app's
 * sizes, flags, icon and label, kill its background processes, and open the system uninstall or
 * app-details screens for a package name. Each method is static and independent, so no state is
 * shared and no call order is required.
 */
package kk.androidutils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

public class ActivityUtil {

	/**
	 * Only background processes of the package are ended; the call needs the
	 * KILL_BACKGROUND_PROCESSES permission.
	 */
	public static void killProcess(ActivityManager am, String packageName) {
		am.killBackgroundProcesses(packageName);
	}

	/** Code, data and cache on the phone, plus the code of an app moved to external storage. */
	public static long getApkSize(ApplicationInfo info, PackageStats stats) {
		// Example: code 10 MB, data 4 MB, cache 2 MB gives 16 MB; with FLAG_EXTERNAL_STORAGE and 3
		// MB external code it gives 19 MB.
		long size = stats.codeSize + stats.dataSize + stats.cacheSize;
		if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) size += stats.externalCodeSize;
		return size;
	}

	public static long getApkExternalDataSize(PackageStats stats) {
		// The four external sizes are summed as reported, with no check for the app's storage
		// flag.
		return stats.externalDataSize + stats.externalCacheSize + stats.externalMediaSize + stats.externalObbSize;
	}

	public static boolean isSystemApp(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public static void showAppSystemUninstall(Activity activity, String packageName) {
		// The system answers ACTION_DELETE with its uninstall confirmation, so nothing is removed
		// unless the user agrees there.
		activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra package details; only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showAppSystemDetail(Context context, String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
		// Starting an activity from a context that is not an Activity throws unless the new-task
		// flag is set.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The app's icon, or null when no such package is installed. */
	public static Drawable getApkIconFromPackageName(Context context, String packageName) {
		try {
			return context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The app's label, or null when no such package is installed. */
	public static String getAppName(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
