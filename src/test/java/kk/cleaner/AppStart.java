/*
 * Boots the app the way a phone would and captures its first screen. Host.phone prepares the
 * device, the package manager's launch intent names the activity class, and Robolectric builds and
 * resumes it. The test then gives the background counting time to finish, walks the view tree for
 * its texts and draws the window into a PNG.
 */
package kk.cleaner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import kk.cleaner.customviews.ArcProgress;

/**
 * The start: runs the app in Robolectric as a phone would. The host's part first (Host), then the
 * Application that the manifest names, then the manifest's LAUNCHER activity, resumed. It prints the
 * texts on screen and writes target/start.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.phone();
        // The activity comes from the manifest's LAUNCHER entry rather than a fixed class, so the
        // test follows whichever activity is declared there.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the window is laid out
        // before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Each of the 200 rounds runs 30 ms of main-looper clock, which delivers the counting
        // thread's posts, and then sleeps 15 ms of real time, so that thread gets about 3 s to
        // run.
        for (int i = 0; i < 200; i++) { // the arc counts up on its own thread: let it finish
            ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(15);
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("Screen: " + launcher.getName());
        printTexts(window);
        // The bitmap takes the decor view's laid-out size, and drawing the view into it captures
        // the window as shown.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: target/start.png");
    }

    /**
     * Walks the tree depth first and skips the whole subtree of any view that is not visible. For
     * ArcProgress it reads the private progress and bottomText fields by reflection.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ArcProgress) {
            System.out.println("  " + ReflectionHelpers.getField(view, "progress") + "% "
                    + ReflectionHelpers.getField(view, "bottomText"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
