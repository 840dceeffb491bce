/*
 * Robolectric tests for the app manager, reached from the more-tools list. They install packages
 * whose PackageStats sizes set the list order and the shown totals, then check the user and system
 * tabs, the uninstall and app-details intents, and the storage line. Screens.waitFor stands in for
 * the end of the background load: each test waits until the storage text is set before it reads
 * the tabs. Further checks cover tabs filled after the screen or a tab view is rebuilt, and
 * adaptive icon loading.
 */
package kk.cleaner.appmanager;

import static kk.cleaner.Screens.adaptiveIcon;
import static kk.cleaner.Screens.picture;
import static kk.cleaner.Screens.rows;
import static kk.cleaner.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import kk.cleaner.Host;
import kk.cleaner.activity.MoreToolsActivity;
import kk.cleaner.calllog_optimizer.CallLogsActivity;
import kk.cleaner.contact_optimizer.ContactMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {
    /**
     * Application context shared by every test: install() registers packages through it, and its
     * package manager is the one the screens read.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void moreToolsListsThreeToolsAndOpensEach() {
        MoreToolsActivity tools = Robolectric.setupActivity(MoreToolsActivity.class);
        ListView list = tools.findViewById(R.id.listview);
        // The titles and screens arrays run parallel to each other, so index i must match row i of
        // the tools list.
        int[] titles = {R.string.app_manager, R.string.contact_optimizer, R.string.call_log_optimizer};
        Class<?>[] screens = {AppManagerActivity.class, ContactMainActivity.class, CallLogsActivity.class};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title_text);
            assertEquals(ctx.getString(titles[i]), title.getText().toString());
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the activity its own click started.
            list.performItemClick(null, i, 0);
            assertEquals(screens[i].getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void tabsListBySizeUninstallSelectedAndOpenSystemDetails() {
        install("com.example.small", "Small", false, 1_000_000, 0, 0);
        // The user tab shows code, data and external data added together: 5 MB + 2 MB + 3 MB gives
        // "Big 10 MB", and 6 MB + 1 MB gives "BigSys 7 MB".
        install("com.example.big", "Big", false, 5_000_000, 2_000_000, 3_000_000);
        install("com.example.sys", "Sys", true, 4_000_000, 0, 0);
        install("com.example.bigsys", "BigSys", true, 6_000_000, 1_000_000, 0);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 600); // blocks of 4096 B

        MoreToolsActivity tools = Robolectric.setupActivity(MoreToolsActivity.class);
        ((ListView) tools.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        ActivityController<AppManagerActivity> controller =
                Robolectric.buildActivity(AppManagerActivity.class, shadowOf(tools).getNextStartedActivity()).setup();
        AppManagerActivity activity = controller.get();
        TextView storage = activity.findViewById(R.id.memoryStringText);
        // The storage line is only filled when loading ends, so an empty text means the load is
        // still running.
        waitFor(() -> storage.getText().length() > 0);
        // With 4096-byte blocks, 1000 blocks make 4,096,000 B, shown as 4.1 MB, and 400 blocks in
        // use make 1,638,400 B, shown as 1.6 MB.
        assertEquals("1.6 MB used of 4.1 MB", storage.getText().toString());

        ListView user = list(activity, InstalledAppsFragment.class);
        ListView system = list(activity, SystemAppsFragment.class);
        assertEquals("Big 10 MB|Small 1 MB", rows(user, 2));
        assertEquals("BigSys 7 MB|Sys 4 MB", rows(system, 2));
        // Reads every row to prove system packages never show in the user tab.
        assertFalse(rows(user, user.getCount()).contains("Sys"));

        View button = ((View) user.getParent()).findViewById(R.id.uninstallBut);
        // Uninstall stays disabled until a row is selected.
        assertFalse(button.isEnabled());
        user.performItemClick(null, 0, 0);
        assertTrue(button.isEnabled());
        button.performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Row 0 is Big because the list is sorted largest first.
        assertEquals("package:com.example.big", uninstall.getDataString());

        shadowOf(ctx.getPackageManager()).removePackage("com.example.big");
        // Pausing and resuming makes the screen load again, so the removed package drops out and
        // Small moves to the top.
        controller.pause().resume();
        assertTrue(rows(user, user.getCount()).startsWith("Small 1 MB"));

        // In the system tab, row 1 is Sys because BigSys (7 MB) sorts above it, and a tap there
        // opens the system details screen, not uninstall.
        system.performItemClick(null, 1, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.sys", details.getDataString());
    }

    @Test
    public void tabsAreFilledWhenTheScreenOrATabViewIsMadeAnew() {
        install("com.example.big", "Big", false, 5_000_000, 0, 0);
        install("com.example.sys", "Sys", true, 4_000_000, 0, 0);
        ActivityController<AppManagerActivity> controller = Robolectric.buildActivity(AppManagerActivity.class).setup();
        controller.recreate(); // the phone turned while loading
        AppManagerActivity activity = controller.get();
        TextView storage = activity.findViewById(R.id.memoryStringText);
        waitFor(() -> storage.getText().length() > 0);
        assertEquals("Big 5 MB", rows(list(activity, InstalledAppsFragment.class), 1));

        // The system tab's view is made anew, then a new load hands the lists in again
        Fragment system = fragment(activity, SystemAppsFragment.class);
        // commitNow runs the detach and the attach at once, so the fragment's old view is
        // destroyed and a new ListView is made before the load below.
        activity.getSupportFragmentManager().beginTransaction().detach(system).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(system).commitNow();
        // Clearing the text lets waitFor tell when the new load ends, not the earlier one.
        storage.setText("");
        // The loader is only constructed here and not kept; the test then waits for the storage
        // text that the load sets.
        new AppLoader(activity, activity);
        waitFor(() -> storage.getText().length() > 0);
        assertEquals("Sys 4 MB", rows(list(activity, SystemAppsFragment.class), 1));
    }

    @Test
    public void adaptiveAppIconLoads() throws Exception {
        install("com.example.big", "Big", false, 5_000_000, 0, 0);
        shadowOf(ctx.getPackageManager()).setApplicationIcon("com.example.big", adaptiveIcon());
        assertNotNull(picture("app-icon:com.example.big"));
    }

    /**
     * Sizes are in bytes, and the system flag decides which tab the package appears in.
     */
    private void install(String pkg, String label, boolean system, long code, long data, long externalData) {
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = code;
        stats.dataSize = data;
        stats.externalDataSize = externalData;
        Host.installPackage(ctx, label, system, stats);
    }

    /**
     * The fragment must already have its view created, or getView returns null here.
     */
    private static ListView list(AppManagerActivity activity, Class<? extends Fragment> type) {
        return fragment(activity, type).getView().findViewById(R.id.listView);
    }

    /**
     * Returns the first fragment of the given type. If none is found it throws AssertionError, so
     * the test fails and names the missing type.
     */
    private static Fragment fragment(AppManagerActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
