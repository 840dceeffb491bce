/*
 * Drives MainProgressActivity under Robolectric. Each test sets the device state it needs through
 * shadows and preferences (storage stats, RAM, files, locale) before building the activity, then
 * checks views, preferences or started intents. The wait loops idle the main looper while sleeping
 * in real time, because the arc's counting and the first-run storage test run on threads of their
 * own. Launches within one test share the default preferences, which is what lets the rating
 * prompt's launch count build up.
 */
package kk.cleaner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static kk.cleaner.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import kk.androidutils.MemoryUtils;
import kk.cleaner.cachecleaner.CacheCleanActivity;
import kk.cleaner.customviews.ArcProgress;
import kk.cleaner.junk_clean.AdvancedCleanActivity;
import kk.cleaner.memory_boost.MemoryBoostActivity;
import kk.cleaner.notification.NotificationActivity;

@RunWith(RobolectricTestRunner.class)
public class MainProgressActivityTest {

    private Context context;
    private SharedPreferences prefs;

    /**
     * Each test reads and clears the application's default preferences, the store that the storage
     * test and the rating prompt write to.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void startShowsStorageAndRamFiguresOfTheDevice() throws Exception {
        // External storage on a card of its own: the arc adds it to the data partition, once each.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Not emulated, so the screen counts the external volume on its own instead of as part of
        // the data partition.
        ShadowEnvironment.setIsExternalStorageEmulated(false);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 250000, 250000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 500000, 250000, 250000);
        // The system partition is registered too, so a StatFs on it has stats; at 100 blocks it
        // cannot move the rounded figures.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 0, 0);
        ActivityManager.MemoryInfo ram = new ActivityManager.MemoryInfo();
        ram.totalMem = 4000000000L;
        ram.availMem = 1000000000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(ram);

        MainProgressActivity activity = Robolectric.buildActivity(MainProgressActivity.class).setup().get();

        // 4,096,000,000 + 2,048,000,000 bytes in all, 2,048,000,000 free: 33% free, 67% used.
        ArcProgress arc = activity.findViewById(R.id.sdcardStatusProgress);
        // The texts show decimal units with at most one decimal: 2,048,000,000 bytes gives "2 GB"
        // and 6,144,000,000 gives "6.1 GB". This text is set at once, while the progress counts
        // up.
        assertEquals("2 GB / 6.1 GB", ReflectionHelpers.getField(arc, "bottomText"));
        // Polls for up to 500 × 20 ms, until the arc reaches 67, which is 4,096,000,000 /
        // 6,144,000,000 = 66.7% used, rounded.
        for (int i = 0; i < 500 && ReflectionHelpers.<Integer>getField(arc, "progress") != 67; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last sleep and idle let any late update land, so the check below shows that the arc
        // stays at 67 rather than passing it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(67, (int) ReflectionHelpers.<Integer>getField(arc, "progress"));
        assertEquals("1 GB / 4 GB", ((TextView) activity.findViewById(R.id.ram_memory_size)).getText().toString());
        // 25 is the free share of RAM, 1,000,000,000 / 4,000,000,000, so this bar shows what is
        // free, not what is used.
        assertEquals(25, ((ProgressBar) activity.findViewById(R.id.ram_memory_progressbar)).getProgress());
    }

    @Test
    public void firstRunKeepsTheStorageRootWhereNothingCanBeWritten() throws Exception {
        // Creating the application already started a first-run test. Waiting for it to end keeps
        // it from racing with the files changed below.
        waitFor(() -> !prefs.getBoolean("storage_test_first_time", true)); // the start's own test run
        File external = Environment.getExternalStorageDirectory();
        FileUtils.deleteDirectory(external);
        // With the directory replaced by a plain file, no probe file can be made inside it, so
        // this root counts as not writable.
        assertTrue(external.createNewFile()); // a plain file: no file can be made in it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the preferences brings back the default of storage_test_first_time, so the
        // onCreate below runs the test again.
        prefs.edit().clear().commit();
        ((UILApplication) context).onCreate();
        waitFor(() -> !prefs.getBoolean("storage_test_first_time", true));
        // The root that could not be written is the one kept, the value that
        // StoragePermissionHelper.getExternalStoragePath returns.
        assertEquals(external.getAbsolutePath(), prefs.getString("storage_test_root", null));
    }

    @Test
    public void sizeTextKeepsItsParseContractInEveryLocale() {
        Locale saved = Locale.getDefault();
        // German formatting uses a decimal comma. Removing commas only allows for grouping
        // separators: if "1,5" were produced, it would parse as 15, so the size text must keep a
        // dot for its decimal in every locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Worked pairs: 1500 gives 1.5 KB, 999999 gives 1000 KB (999.999 rounded and kept in
            // KB), and 1,234,567,890,123 gives 1.2 TB.
            long[] sizes = {0, 512, 1500, 999999, 1234567890123L};
            float[] numbers = {0f, 512f, 1.5f, 1000f, 1.2f};
            String[] units = {" B", " B", "KB", "KB", "TB"};
            for (int i = 0; i < sizes.length; i++) {
                String text = MemoryUtils.getHumanReadableSizeValue(sizes[i], true).replace(",", "");
                // The unit is always the last two characters, which is why bytes carry a leading
                // space (" B").
                assertEquals(units[i], text.substring(text.length() - 2));
                assertEquals(numbers[i], Float.parseFloat(text.substring(0, text.length() - 2)), 0.001f);
            }
        } finally {
            // The default locale is restored in finally so that later tests in the same JVM do not
            // run with German formatting.
            Locale.setDefault(saved);
        }
    }

    private boolean promptShown() {
        // The latest dialog may come from an earlier launch, so isShowing tells a prompt on screen
        // from one already dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    /**
     * Each call counts as one launch: only create runs, then idling the main looper lets any
     * prompt that create posted appear.
     */
    private void launch() {
        Robolectric.buildActivity(MainProgressActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingPromptOnTenthLaunchUntilRated() {
        for (int i = 1; i < 10; i++) {
            launch();
            assertFalse("launch " + i, promptShown());
        }
        launch();
        assertTrue(promptShown());

        // "Not now" starts the count again: the prompt is back ten launches later.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "Not now" sets the count kept under "value" back to 1.
        assertEquals(1, prefs.getInt("value", 0));
        for (int i = 1; i < 10; i++) launch();
        assertFalse(promptShown());
        launch();
        assertTrue(promptShown());

        // "Yes" opens this app's store page, and the prompt never shows again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with this app's package id.
        assertTrue(store.getDataString(), store.getDataString().endsWith("id=" + context.getPackageName()));
        launch();
        // After "Yes", a further launch shows no prompt.
        assertFalse(promptShown());
    }

    @Test
    public void buttonsAndTapsOpenTheirScreens() {
        MainProgressActivity activity = Robolectric.buildActivity(MainProgressActivity.class).setup().get();
        int[] labels = {R.string.cache_clean, R.string.junk_clean, R.string.memory_boost, R.string.more_tools};
        Class<?>[] screens = {CacheCleanActivity.class, AdvancedCleanActivity.class, MemoryBoostActivity.class,
                MoreToolsActivity.class};
        // findViewsWithText appends to the list, so the last element is always the newest match
        // for the current label.
        ArrayList<View> buttons = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(labels[i]),
                    View.FIND_VIEWS_WITH_TEXT);
            buttons.get(buttons.size() - 1).performClick();
            // getNextStartedActivity takes the intent off the queue, so each check sees only the
            // intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The storage arc and the RAM block act as shortcuts to the cache and memory screens.
        activity.findViewById(R.id.sdcardStatusProgress).performClick();
        assertEquals(CacheCleanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ram_relative_container).performClick();
        assertEquals(MemoryBoostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerRowAndMenuItemsSendTheirIntents() {
        MainProgressActivity activity = Robolectric.buildActivity(MainProgressActivity.class).create().get();

        // Second row, "Lock files", opens the file locker (its store page, as it is not installed).
        ListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(activity.getString(R.string.lock_files),
                ((TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.slidingTitle)).getText());
        drawer.performItemClick(null, 1, 0);
        // Runs 250 ms of looper clock, so work the row click posts, delayed or not, has run before
        // the intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        Intent row = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, row.getAction());
        assertTrue(row.getDataString(), row.getDataString().endsWith("details?id=inno.filelocker"));

        shadowOf(activity).clickMenuItem(R.id.action_share_us);
        // Sharing starts a chooser whose EXTRA_INTENT holds the actual ACTION_SEND.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the share message followed by a link that ends with this app's
        // package id.
        assertTrue(text, text.startsWith(activity.getString(R.string.share_us_msg)) && text.endsWith("id=" + context.getPackageName()));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
