/*
 * Sorts each file and folder into at most one JunkType while it walks the storage roots. The
 * constructor starts the scan at once: a background thread splits the roots into their top-level
 * entries, scans each entry's tree into a private list, and posts that list to the main thread. On
 * the main thread the items are appended to the shared lists, and then progress is reported for
 * that entry. The getters return the live lists, which grow until onScanFinished, and they should
 * be read only on the main thread.
 */
package kk.cleaner.junk_clean;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import kk.cleaner.util.AppLogger;

/**
 * Walks every storage root on its own thread and sorts what it finds into seven lists, one per
 * JunkType. The lists only change on the main thread, in the same step that reports progress, so
 * the screen may read them from its listener calls.
 */
public class JunkScanner {

	/**
	 * Each constant's ordinal indexes its own list in lists, so adding a constant adds a list and
	 * reordering the constants changes which getter sees which items.
	 */
	public enum JunkType {
		UNKNOWN_CACHE, THUMBNAIL_CACHE, EMPTY_FOLDER, TEMPORARY_FILES, APK_FILES, MEDIA_FILES_MORE_10MB, OTHER_FILES_MORE_10MB
	}

	public interface ScanListener {
		void onScanStarted();
		void onScanProgress(int current, int total, String name);
		void onScanFinished();
	}

	/**
	 * The title can be changed after creation, and the selection flag is kept for the screen;
	 * path, type and size are fixed.
	 */
	public static class JunkItem implements Serializable {
		private static final long serialVersionUID = 1L;
		private final JunkType type;
		private final String path;
		private String title;
		private final long size;
		private boolean selected;

		public JunkItem(JunkType type, String path, String title, long size) {
			this.type = type;
			this.path = path;
			this.title = title;
			this.size = size;
		}

		public JunkType getType() { return type; }
		public String getPath() { return path; }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public long getSize() { return size; }
		public boolean isSelected() { return selected; }
		public void setSelected(boolean selected) { this.selected = selected; }
	}

	public static class JunkGroup {
		private final String title;
		private final long size;
		private final int iconResId;

		public JunkGroup(String title, long size, int iconResId) {
			this.title = title;
			this.size = size;
			this.iconResId = iconResId;
		}

		public String getTitle() { return title; }
		public long getSize() { return size; }
		public int getIconResId() { return iconResId; }
	}

	/**
	 * 10 MiB, i.e. 10,485,760 bytes; a file must be strictly larger than this to count as large.
	 */
	private static final long LARGE_FILE_SIZE = 10L * 1024 * 1024;
	/**
	 * Built in the constructor with one list per JunkType, in ordinal order, before the scan
	 * thread starts.
	 */
	private final ArrayList<ArrayList<JunkItem>> lists = new ArrayList<ArrayList<JunkItem>>();

	public JunkScanner(final ScanListener listener) {
		for (int i = 0; i < JunkType.values().length; i++) {
			lists.add(new ArrayList<JunkItem>());
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		// Posted rather than called directly, so the listener always hears about the start on the
		// main thread, even when the scanner is built on another thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onScanStarted();
			}
		});
		new Thread() {
			@Override
			public void run() {
				// Progress is counted in the entries directly under the roots.
				final ArrayList<File> entries = new ArrayList<File>();
				for (String root : AppLogger.getStorageRoots()) {
					// Roots that cannot be listed (null result) add no entries; with no entries at
					// all, only the start and finish calls are made.
					File[] files = new File(root).listFiles();
					if (files != null) {
						entries.addAll(Arrays.asList(files));
					}
				}
				for (int i = 0; i < entries.size(); i++) {
					final ArrayList<JunkItem> found = new ArrayList<JunkItem>();
					// The whole tree under one entry is scanned before anything is posted, so
					// progress moves one top-level entry at a time.
					scan(entries.get(i), found);
					final int done = i + 1;
					final String name = entries.get(i).getPath();
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (JunkItem item : found) {
								// The items are added on the main thread, just before the progress
								// call, so the listener sees them already in the lists.
								lists.get(item.getType().ordinal()).add(item);
							}
							listener.onScanProgress(done, entries.size(), name);
						}
					});
				}
				// This is queued after the last progress post on the same looper, so
				// onScanFinished always comes after all items have been added.
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onScanFinished();
					}
				});
			}
		}.start();
	}

	private void scan(File file, ArrayList<JunkItem> found) {
		String name = file.getName();
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// A folder that cannot be listed is skipped completely and is not counted as empty.
			if (children == null) {
				return;
			}
			// An app's cache folder, "<root>/Android/data/<package>/cache", is listed whole, titled
			// with its package; the same for a gallery's ".thumbnails" folder. Empty ones are left.
			boolean appCache = file.getPath().matches(".*/Android/data/[^/]+/cache");
			if (appCache || name.equalsIgnoreCase(".thumbnails")) {
				long size = FileUtils.sizeOfDirectory(file);
				if (size > 0) {
					found.add(new JunkItem(appCache ? JunkType.UNKNOWN_CACHE : JunkType.THUMBNAIL_CACHE, file.getPath(),
							appCache ? file.getParentFile().getName() : file.getPath(), size));
				}
				// Once a cache folder is counted, it is not walked further, so its files are never
				// listed a second time as temporary or large.
				return;
			}
			// Only a folder with no entries at all counts as empty; a folder holding only empty
			// subfolders is not listed itself, though each of those subfolders is.
			if (children.length == 0) {
				found.add(new JunkItem(JunkType.EMPTY_FOLDER, file.getPath(), file.getPath(), 0));
			}
			for (File child : children) {
				scan(child, found);
			}
			return;
		}
		String lowerName = name.toLowerCase(Locale.US);
		long size = file.length();
		// The checks run in this order, so a 20 MB ".apk" goes under APK_FILES and a large ".tmp"
		// under TEMPORARY_FILES, not under the large-file lists.
		if (lowerName.endsWith(".tmp") || lowerName.endsWith(".temp")) {
			found.add(new JunkItem(JunkType.TEMPORARY_FILES, file.getPath(), name, size));
		} else if (lowerName.endsWith(".apk")) {
			found.add(new JunkItem(JunkType.APK_FILES, file.getPath(), name, size));
		} else if (size > LARGE_FILE_SIZE) {
			// A nonzero result from MediaTypeResolver.getFileType sends the file to the media
			// list, and zero sends it to the other list.
			found.add(new JunkItem(MediaTypeResolver.getFileType(file.getPath()) != 0
					? JunkType.MEDIA_FILES_MORE_10MB : JunkType.OTHER_FILES_MORE_10MB, file.getPath(), name, size));
		}
	}

	/**
	 * Each getter returns the shared list itself rather than a copy, so the screen sees items that
	 * arrive later.
	 */
	public ArrayList<JunkItem> getUnknownCaches() { return lists.get(JunkType.UNKNOWN_CACHE.ordinal()); }
	public ArrayList<JunkItem> getThumbnailCaches() { return lists.get(JunkType.THUMBNAIL_CACHE.ordinal()); }
	public ArrayList<JunkItem> getEmptyFolders() { return lists.get(JunkType.EMPTY_FOLDER.ordinal()); }
	public ArrayList<JunkItem> getTemporaryFiles() { return lists.get(JunkType.TEMPORARY_FILES.ordinal()); }
	public ArrayList<JunkItem> getApkFiles() { return lists.get(JunkType.APK_FILES.ordinal()); }
	public ArrayList<JunkItem> getMediaFiles() { return lists.get(JunkType.MEDIA_FILES_MORE_10MB.ordinal()); }
	public ArrayList<JunkItem> getOtherFiles() { return lists.get(JunkType.OTHER_FILES_MORE_10MB.ordinal()); }
}
