package kk.androidutils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import kk.cleaner.activity.UILApplication;

/**
 * Sizes of RAM and storage, and their display text. Storage volumes: "external" is the primary
 * external storage, "internal" the system root, "data" the app data partition. When the external
 * storage is emulated it lives on the data partition, so callers then add external and internal,
 * otherwise external and data: each volume is counted once.
 */
public class MemoryUtils {

	private static final String[] UNITS = {" B", "KB", "MB", "GB", "TB", "PB"};

	/**
	 * Always a number, then a two-character unit, e.g. "0 B", "512 B", "1.5 MB", "1,000.5 GB"
	 * (si: steps of 1000, else 1024). Callers strip the commas, take the last two characters as
	 * the unit and parse the rest as a float, so the number is written the same in every locale.
	 */
	public static String getHumanReadableSizeValue(long size, boolean si) {
		int base = si ? 1000 : 1024;
		double value = size < 0 ? 0 : size;
		int unit = 0;
		while (value >= base && unit < UNITS.length - 1) {
			value /= base;
			unit++;
		}
		DecimalFormat format = new DecimalFormat("#,##0.#", DecimalFormatSymbols.getInstance(Locale.US));
		String number = format.format(value);
		return UNITS[unit].startsWith(" ") ? number + UNITS[unit] : number + " " + UNITS[unit];
	}

	private static ActivityManager.MemoryInfo memoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info;
	}

	public static long getTotalRam() {
		return memoryInfo(UILApplication.getAppContext()).totalMem;
	}

	public static long getAvailableRam(Context context) {
		return memoryInfo(context).availMem;
	}

	/** Memory (total PSS, in bytes) of the process with the given pid. */
	public static long getIndividualAppRam(int pid) {
		ActivityManager am = (ActivityManager) UILApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
		return infos == null || infos.length == 0 ? 0 : infos[0].getTotalPss() * 1024L;
	}

	/** True when the external storage is the phone's own memory (emulated on the data partition). */
	public static boolean isPhoneMemoryThere() {
		return Environment.isExternalStorageEmulated();
	}

	private static long size(File dir, boolean available) {
		if (dir == null) return 0;
		StatFs stat = new StatFs(dir.getPath());
		return (available ? stat.getAvailableBlocksLong() : stat.getBlockCountLong()) * stat.getBlockSizeLong();
	}

	private static File externalDir() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : null;
	}

	public static long getTotalExternalMemorySize() {
		return size(externalDir(), false);
	}

	public static long getAvailableExternalMemorySize() {
		return size(externalDir(), true);
	}

	public static long getTotalInternalMemorySize() {
		return size(Environment.getRootDirectory(), false);
	}

	public static long getAvailableInternalMemorySize() {
		return size(Environment.getRootDirectory(), true);
	}

	public static long getTotalDataMemorySize() {
		return size(Environment.getDataDirectory(), false);
	}

	public static long getAvailableDataMemorySize() {
		return size(Environment.getDataDirectory(), true);
	}
}
