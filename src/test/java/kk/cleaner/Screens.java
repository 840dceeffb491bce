package kk.cleaner;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kk.cleaner.activity.UILApplication;

import org.robolectric.shadows.ShadowLooper;

/** What the tests share: a bounded wait for the screens' real threads, and readers of what a screen shows. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper (30 ms of clock a step) while the real threads work, 10 s at most. */
    public static void waitFor(BooleanSupplier done) {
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

    /** The text of the activity's TextView id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** "label size|..." of the rows as the list shows them. */
    public static String rows(ListView list) {
        return rows(list, list.getAdapter().getCount());
    }

    /** "label size|label size" of the first n rows as the list shows them. */
    public static String rows(ListView list, int n) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.titleText)).getText() + " "
                    + ((TextView) row.findViewById(R.id.memoryText)).getText());
        }
        return String.join("|", rows);
    }

    /** An adaptive icon, as recent phones give apps: no BitmapDrawable. */
    public static Drawable adaptiveIcon() {
        GradientDrawable foreground = new GradientDrawable();
        foreground.setSize(108, 108);
        return new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), foreground);
    }

    /** The bitmap that the app's Picasso loads for uri, off the main thread as the app's loads run. */
    public static Bitmap picture(String uri) throws Exception {
        FutureTask<Bitmap> load = new FutureTask<>(() -> UILApplication.picasso.load(uri).get());
        new Thread(load).start();
        return load.get(10, TimeUnit.SECONDS);
    }
}
