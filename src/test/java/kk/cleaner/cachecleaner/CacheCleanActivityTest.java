/*
 * One Robolectric test that follows the cache cleaner from scan through clean to a second scan.
 * Packages are installed with set cache sizes and the cleaner service is bound. The test then
 * checks the list order and the total, the app-details intent a tap opens, and the freed-memory
 * screen the clean button starts. A fresh screen afterwards must find no caches left.
 */
package kk.cleaner.cachecleaner;

import static kk.cleaner.Screens.rows;
import static kk.cleaner.Screens.text;
import static kk.cleaner.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageStats;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import inno.cheetah_cleaner.R;

import kk.cleaner.Host;
import kk.cleaner.activity.FreeMemoryDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void scanListsCachesLargestFirstTapOpensDetailsCleanEmptiesThemAndShowsFreedSize() {
        install("com.example.small", "Small", 500);
        install("com.example.big", "Big", 12_000_000);
        install("com.example.mid", "Mid", 3_000_000);
        install("com.example.none", "None", 0);
        // Bound before the screen is built, so the binding is in place when setup runs.
        Host.bindCleanerService(ctx);

        CacheCleanActivity activity = Robolectric.buildActivity(CacheCleanActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The list only becomes visible once the scan has finished.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The app itself has no size stats and "None" no cache: neither is listed.
        assertEquals("Big 12 MB|Mid 3 MB|Small 500 B", rows(list));
        // 12,000,000 + 3,000,000 + 500 bytes is 15,000,500 B, shown as "15.0" with "MB" in a
        // separate view.
        assertEquals("15.0 MB", text(activity, R.id.memoryDisplay) + " " + text(activity, R.id.memoryStringDisplay));

        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.big", details.getDataString());

        // Cleaning starts FreeMemoryDisplayActivity, which is then built from that intent so it
        // can report the freed size.
        activity.findViewById(R.id.memoryBoostButton).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(FreeMemoryDisplayActivity.class.getName(), result.getComponent().getClassName());
        FreeMemoryDisplayActivity screen = Robolectric.buildActivity(FreeMemoryDisplayActivity.class, result)
                .setup().get();
        waitFor(activity::isFinishing); // the cache screen closes once the service reports the clean
        waitFor(() -> text(screen, R.id.releasedMemory).length() > 0);
        assertEquals("15.0 MB", text(screen, R.id.memoryDisplay) + " " + text(screen, R.id.memoryStringDisplay));

        // A new instance scans again, and since the caches were emptied it lists nothing and shows
        // a zero total.
        CacheCleanActivity again = Robolectric.buildActivity(CacheCleanActivity.class).setup().get();
        ListView rescanned = again.findViewById(R.id.listView);
        waitFor(() -> rescanned.getVisibility() == View.VISIBLE);
        assertEquals("", rows(rescanned));
        assertEquals("0.0", text(again, R.id.memoryDisplay));
    }

    /**
     * Only cacheSize is set, and the package is never a system one.
     */
    private void install(String pkg, String label, long cache) {
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cache;
        Host.installPackage(ctx, label, false, stats);
    }
}
