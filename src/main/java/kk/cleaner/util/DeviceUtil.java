/*
 * Reads the system screen configuration and reports whether its size class is large or bigger.
 */
package kk.cleaner.util;

import android.content.res.Configuration;
import android.content.res.Resources;

public class DeviceUtil {

	/** True on large and extra-large screens (tablets). */
	public static boolean isLargeDisplay() {
		// The mask keeps only the size bits of screenLayout.
		int size = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
