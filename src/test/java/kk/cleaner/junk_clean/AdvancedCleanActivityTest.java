/*
 * Robolectric tests for the advanced junk cleaner. Files are laid on mounted external storage, the
 * screen scans them into six groups, and the user selects items with row taps or group boxes.
 * Cleaning finishes the screen and starts the result screen, whose task deletes the items and
 * shows the freed size. Further tests cover an APK's adaptive icon and deleting through a granted
 * document tree. startScreen and awaitScan wait for each scan to end. showResult sends the intent
 * through a parcel and cuts short the result task's sleep.
 */
package kk.cleaner.junk_clean;

import static kk.cleaner.Screens.adaptiveIcon;
import static kk.cleaner.Screens.picture;
import static kk.cleaner.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Collections;

import kk.cleaner.activity.FreeMemoryDisplayActivity;
import kk.cleaner.junk_clean.JunkScanner.JunkItem;
import kk.stubs.DocumentsStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvancedCleanActivityTest {
	// Group order on the screen
	private static final int UNKNOWN_CACHES = 0, THUMBNAILS = 1, EMPTY_FOLDERS = 2, TEMPORARY = 3, APK = 4, MEDIA = 5;
	/**
	 * getAbsoluteFile makes every File built from it absolute, and find compares paths as strings.
	 */
	private final File storage = Environment.getExternalStorageDirectory().getAbsoluteFile();

	@Before
	public void mountStorage() {
		// Set before every test so the screen sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * setLength gives the file its size without writing data; parent folders are made first, and
	 * an existing file is resized.
	 */
	private File lay(String path, long size) throws Exception {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(size);
		}
		return file;
	}

	/**
	 * Runs the main looper until the scan that the screen started has finished (bounded). The
	 * scanner posts its start, so the looper runs once before the loading text is read.
	 */
	private static void awaitScan(Activity activity) {
		View loading = activity.findViewById(R.id.loadingText);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> loading.getVisibility() == View.GONE);
	}

	private AdvancedCleanActivity startScreen() throws Exception {
		// Built with an explicit intent for the activity, then setup runs it up to resumed.
		AdvancedCleanActivity activity = Robolectric.buildActivity(AdvancedCleanActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AdvancedCleanActivity.class)).setup().get();
		awaitScan(activity);
		return activity;
	}

	/** The child position of file in the group, failing when it is not there. */
	private static int find(ExpandableListAdapter adapter, int group, File file) {
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// Matches on the path string, so the File must be built the same way as the item's
			// path.
			if (((JunkItem) adapter.getChild(group, i)).getPath().equals(file.getPath())) return i;
		}
		throw new AssertionError(file + " not in group " + group);
	}

	private static long sizeIn(ExpandableListAdapter adapter, int group, File file) {
		return ((JunkItem) adapter.getChild(group, find(adapter, group, file))).getSize();
	}

	/** Taps the file's row, as the user does. */
	private static void tap(ExpandableListView list, int group, File file) {
		// Children only have flat positions while their group is expanded, so it is expanded
		// first; the child index is passed as the row id.
		list.expandGroup(group);
		int child = find(list.getExpandableListAdapter(), group, file);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
	}

	/**
	 * Shows the result screen for the intent as the system delivers it (through a parcel). Its task
	 * cleans, then sleeps 5 s for the animation: the sleep is cut short, then the result is shown.
	 */
	private static FreeMemoryDisplayActivity showResult(Intent sent) throws Exception {
		assertEquals(FreeMemoryDisplayActivity.class.getName(), sent.getComponent().getClassName());
		// The round trip keeps only what survives parcelling, as in a real delivery between
		// processes.
		Parcel parcel = Parcel.obtain();
		sent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		// Done with the parcel once the intent is read.
		parcel.recycle();
		// Every task gets its own worker thread plus a watcher thread.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread worker = new Thread(task);
			worker.start();
			new Thread(() -> { // wakes the worker once it sleeps; setup() runs frames until it is done
				// The watcher polls every 10 ms through join and gives up after 10 s or once the
				// worker ends.
				for (long end = System.currentTimeMillis() + 10000; worker.isAlive() && System.currentTimeMillis() < end; ) {
					// A sleeping worker is in TIMED_WAITING, and interrupting it ends the sleep.
					if (worker.getState() == Thread.State.TIMED_WAITING) worker.interrupt();
					try {
						worker.join(10);
					} catch (InterruptedException e) {
						// The watcher stops if it is itself interrupted.
						return;
					}
				}
			}).start();
		});
		FreeMemoryDisplayActivity screen = Robolectric.buildActivity(FreeMemoryDisplayActivity.class, delivered).setup().get();
		// Runs 2 s of main-looper time so the result the task posts is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return screen;
	}

	@Test
	public void scansIntoGroupsAndCleansTheSelectedItems() throws Exception {
		File video = lay("DCIM/movie.mp4", 12_000_000);
		File apk = lay("Download/app.apk", 3000);
		// The cache entry is the folder, not the file inside it.
		File cache = lay("Android/data/com.example.app/cache/img.bin", 1_000_000).getParentFile();
		File empty = new File(storage, "Empty");
		empty.mkdirs();
		AdvancedCleanActivity activity = startScreen();
		View clean = activity.findViewById(R.id.memoryBoostButton);
		// With nothing selected, cleaning gives a toast and the screen stays open.
		clean.performClick();
		assertEquals(activity.getString(R.string.select_some_items), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// A file laid after the scan shows after a refresh from the menu
		File tmp = lay("Download/part.tmp", 500_000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
		activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_refresh));
		awaitScan(activity);

		ExpandableListView list = activity.findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// A folder counts the size of the files in it, and an empty folder counts 0.
		assertEquals(1_000_000, sizeIn(adapter, UNKNOWN_CACHES, cache));
		assertEquals(0, sizeIn(adapter, EMPTY_FOLDERS, empty));
		assertEquals(500_000, sizeIn(adapter, TEMPORARY, tmp));
		assertEquals(3000, sizeIn(adapter, APK, apk));
		assertEquals(12_000_000, sizeIn(adapter, MEDIA, video));

		// The group box ticks the whole unknown-cache group; taps tick the .tmp and the video
		list.expandGroup(UNKNOWN_CACHES);
		// The group view is made with its expanded flag set, and clicking its box ticks every
		// child of the group.
		adapter.getGroupView(UNKNOWN_CACHES, true, null, list).findViewById(R.id.multiselect_img).performClick();
		tap(list, TEMPORARY, tmp);
		tap(list, MEDIA, video);
		clean.performClick();
		// With items ticked, cleaning finishes the scan screen.
		assertTrue(activity.isFinishing());

		FreeMemoryDisplayActivity result = showResult(shadowOf(activity).getNextStartedActivity());
		assertFalse(video.exists());
		assertFalse(tmp.exists());
		// A cache folder is emptied, not removed.
		assertTrue(cache.isDirectory());
		assertEquals(0, cache.list().length);
		// The APK and the empty folder were not selected, so they stay.
		assertTrue(apk.exists());
		assertTrue(empty.exists());
		// 12 MB + 1 MB + 0.5 MB
		assertEquals("13.5", ((TextView) result.findViewById(R.id.memoryDisplay)).getText().toString());
		assertEquals("MB", ((TextView) result.findViewById(R.id.memoryStringDisplay)).getText().toString());
	}

	@Test
	public void groupBoxCountsOnlyTheItemsItChanges() throws Exception {
		File thumbnails = lay("DCIM/.thumbnails/1.jpg", 4000).getParentFile();
		lay("Pictures/.thumbnails/2.jpg", 4000);
		AdvancedCleanActivity activity = startScreen();
		ExpandableListView list = activity.findViewById(R.id.expandableListView);
		// After this tap one of the two thumbnail folders is ticked.
		tap(list, THUMBNAILS, thumbnails);
		View box = list.getExpandableListAdapter().getGroupView(THUMBNAILS, true, null, list).findViewById(R.id.multiselect_img);
		// The first click ticks only the other folder and the second unticks both, so nothing is
		// selected and cleaning gives the toast.
		box.performClick(); // all ticked
		box.performClick(); // all unticked
		activity.findViewById(R.id.memoryBoostButton).performClick();
		assertEquals(activity.getString(R.string.select_some_items), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void apkWithAdaptiveIconShowsIt() throws Exception {
		File apk = lay("Download/app.apk", 3000);
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.example.apk";
		archive.applicationInfo = new ApplicationInfo();
		archive.applicationInfo.packageName = archive.packageName;
		// Registers package info for the APK's path, and an unbadged adaptive icon for its package
		// name, which the picture lookup loads.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setUnbadgedApplicationIcon(archive.packageName, adaptiveIcon());
		assertNotNull(picture("app-icon-apk:" + apk.getPath()));
	}

	@Test
	public void itemUnderNonWritableRootIsDeletedThroughTheGrantedTree() throws Exception {
		File tmp = lay("Download/part.tmp", 2000);
		DocumentsStandIn.register();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// With the storage path stored under this key, cleaning asks for a document tree first, as
		// checked below.
		prefs.edit().putString("storage_test_root", storage.getPath()).commit();
		AdvancedCleanActivity activity = startScreen();
		ExpandableListView list = activity.findViewById(R.id.expandableListView);
		tap(list, TEMPORARY, tmp);
		View clean = activity.findViewById(R.id.memoryBoostButton);
		clean.performClick();

		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
		// The request code is 42, and the screen stays open while it waits.
		assertEquals(42, asked.requestCode);
		assertFalse(activity.isFinishing());
		// A tree document URI for "primary:" under the AUTHORITY of DocumentsStandIn.
		Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "primary:");
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
		// The granted tree is saved in preferences for later cleans.
		assertEquals(tree.toString(), prefs.getString("storage_test_external_uri", null));

		clean.performClick();
		showResult(shadowOf(activity).getNextStartedActivity());
		assertFalse(tmp.exists());
		// The document id is the tree's "primary:" followed by the file's path relative to
		// storage.
		assertEquals(Collections.singletonList("primary:Download/part.tmp"), DocumentsStandIn.deletedIds);
	}
}
