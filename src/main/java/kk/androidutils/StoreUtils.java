package kk.androidutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store pages, sharing and social pages. initStoreName picks the store: 0 the Play store,
 * 1 the Amazon app store.
 */
public class StoreUtils {

	private static final String[] STORE_APP = {"market://details?id=", "amzn://apps/android?p="};
	private static final String[] STORE_WEB = {"https://play.google.com/store/apps/details?id=",
			"https://www.amazon.com/gp/mas/dl/android?p="};
	private static int store = 0;

	public static void initStoreName(int storeName) {
		store = storeName;
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The store app's page of the package, or its web page when no store app answers. */
	private static void openStorePage(Context context, String pkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP[store] + pkg));
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB[store] + pkg));
		}
		start(context, intent);
	}

	public static void rateToStore(Context context) {
		openStorePage(context, context.getPackageName());
	}

	public static void shareThisAppLink(Context context, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message + " " + STORE_WEB[store] + context.getPackageName());
		start(context, Intent.createChooser(intent, null));
	}

	public static void facebookLikeUs(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void twitterFollowUs(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Launches the app when installed, else opens its store page. */
	public static void openOtherApp(Context context, String pkg) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (launch != null) {
			start(context, launch);
		} else {
			openStorePage(context, pkg);
		}
	}
}
