package kk.cleaner.cachecleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageStats;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kk.cleaner.Host;
import kk.cleaner.activity.FreeMemoryDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CacheCleanActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void scanListsCachesLargestFirstTapOpensDetailsCleanShowsFreedSize() {
        install("com.example.small", "Small", 500);
        install("com.example.big", "Big", 12_000_000);
        install("com.example.mid", "Mid", 3_000_000);
        install("com.example.none", "None", 0);
        Host.bindCleanerService(ctx);

        CacheCleanActivity activity = Robolectric.buildActivity(CacheCleanActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // The app itself has no size stats and "None" no cache: neither is listed.
        assertEquals("Big 12 MB|Mid 3 MB|Small 500 B", rows(list));
        assertEquals("15.0 MB", text(activity, R.id.memoryDisplay) + " " + text(activity, R.id.memoryStringDisplay));

        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.big", details.getDataString());

        activity.findViewById(R.id.memoryBoostButton).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(FreeMemoryDisplayActivity.class.getName(), result.getComponent().getClassName());
        FreeMemoryDisplayActivity screen = Robolectric.buildActivity(FreeMemoryDisplayActivity.class, result)
                .setup().get();
        waitFor(activity::isFinishing); // the cache screen closes once the service reports the clean
        waitFor(() -> text(screen, R.id.releasedMemory).length() > 0);
        assertEquals("15.0 MB", text(screen, R.id.memoryDisplay) + " " + text(screen, R.id.memoryStringDisplay));
    }

    private void install(String pkg, String label, long cache) {
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cache;
        Host.installPackage(ctx, label, false, stats);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** "label size|..." of the rows as the list shows them. */
    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.titleText)).getText() + " "
                    + ((TextView) row.findViewById(R.id.memoryText)).getText());
        }
        return String.join("|", rows);
    }

    /** Runs the main looper (30 ms of clock a step) while the real threads work, 10 s at most. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
