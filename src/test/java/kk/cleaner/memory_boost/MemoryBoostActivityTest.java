/*
 * Drives the memory-boost screen end to end. Host fakes the RAM figures, running processes and
 * installed packages, and the screen scans them into a list. The test checks the rows, counts and
 * used memory, refreshes, unselects one row and boosts, then sets up FreeMemoryDisplayActivity
 * from the boost intent to check what was killed and released.
 */
package kk.cleaner.memory_boost;

import static kk.cleaner.Screens.rows;
import static kk.cleaner.Screens.text;
import static kk.cleaner.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageStats;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import inno.cheetah_cleaner.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kk.cleaner.Host;
import kk.cleaner.PhoneActivityManager;
import kk.cleaner.activity.FreeMemoryDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MemoryBoostActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void listsRunningAppsSelectedTapUnselectsBoostKillsSelectedAndShowsReleasedRam() {
        // The 3.0 GB asserted below is the difference of these two values, 3,000,000,000 bytes, so
        // sizes show in steps of 1000 rather than 1024.
        Host.setRam(ctx, 4_000_000_000L, 1_000_000_000L);
        run(ctx.getPackageName(), null, 10, 900_000); // this app (installed): left out
        run("com.android.systemui", "System UI", 11, 800_000); // excluded
        run("com.example.small", "Small", 12, 100_000);
        run("com.example.big", "Big", 13, 300_000);
        run("com.example.mid", "Mid", 14, 200_000);
        run("com.example.gone", null, 15, 700_000); // no such package: left out

        MemoryBoostActivity activity = Robolectric.buildActivity(MemoryBoostActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Rows run from most memory to least; Big's 300,000 KB is 307,200,000 bytes, shown as
        // 307.2 MB.
        assertEquals("Big 307.2 MB|Mid 204.8 MB|Small 102.4 MB", rows(list));
        assertEquals("3", text(activity, R.id.runningAppsCount));
        assertEquals("3 " + ctx.getString(R.string.apps_selected), text(activity, R.id.selectedAppsCount));
        assertEquals("3.0 GB", text(activity, R.id.memoryDisplay) + " " + text(activity, R.id.memoryStringDisplay));

        // Refresh (the menu the screen inflates) scans again, once the scan's grace second is over.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu()
                .findItem(R.id.action_refresh);
        // The rescan hides the list until it finishes, so the test waits for it to show again
        // before tapping.
        activity.onOptionsItemSelected(refresh);
        assertEquals(View.GONE, list.getVisibility());
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        // Position 2 is Small, the third row, and the tap takes it out of the selection.
        list.performItemClick(null, 2, 0);
        assertEquals("2 " + ctx.getString(R.string.apps_selected), text(activity, R.id.selectedAppsCount));
        activity.findViewById(R.id.memoryBoostButton).performClick();
        Intent boost = shadowOf(activity).getNextStartedActivity();
        assertEquals(FreeMemoryDisplayActivity.class.getName(), boost.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // KILLED is checked only once this screen is set up from the boost intent; it holds Big
        // and Mid in row order, without the unselected Small.
        FreeMemoryDisplayActivity screen = Robolectric.buildActivity(FreeMemoryDisplayActivity.class, boost)
                .setup().get();
        assertEquals(Arrays.asList("com.example.big", "com.example.mid"), PhoneActivityManager.KILLED);
        // The released figure is filled in later, so the test waits for it before reading the
        // memory display; 500,000 KB is 512,000,000 bytes, shown as 512.0 MB.
        waitFor(() -> text(screen, R.id.releasedMemory).length() > 0);
        // Used RAM fell by the killed apps' 500,000 KB.
        assertEquals("512.0 MB", text(screen, R.id.memoryDisplay) + " " + text(screen, R.id.memoryStringDisplay));
    }

    /**
     * With installAs null no package is installed for the process, so it stays listed only if its
     * package is already installed, as this app's own is.
     */
    private void run(String pkg, String installAs, int pid, int memoryKb) {
        if (installAs != null) {
            Host.installPackage(ctx, installAs, false, new PackageStats(pkg));
        }
        Host.runProcess(ctx, pkg, pid, memoryKb);
    }
}
