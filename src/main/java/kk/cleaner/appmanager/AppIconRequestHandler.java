/*
 * Lets Picasso load the icons of installed apps from URIs of the form "app-icon:<package name>".
 * Picasso first asks canHandleRequest. When the scheme matches, it calls load, which strips the
 * prefix, gets the icon from the package manager and turns it into a bitmap through toBitmap.
 */
package kk.cleaner.appmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class AppIconRequestHandler extends RequestHandler {

    private PackageManager packageManager;

    public AppIconRequestHandler(Context context) {
        super();
        packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request requestData) {
        String scheme = requestData.uri.getScheme();
        // Only the scheme is checked here. Everything after it is taken as the package name in
        // load.
        return ("app-icon".equals(scheme));
    }

    @Override
    public Result load(Request requestData, int networkPolicy) throws IOException {
        // Getting application icon
        Drawable drawable = null;
        Bitmap bitmap = null;
        try {
            // Removing "app-icon:" from the whole URI string leaves the package name, so
            // "app-icon:com.example.app" becomes "com.example.app".
            drawable = packageManager.getApplicationIcon(requestData.uri.toString().replace("app-icon:", ""));
        }
        catch (PackageManager.NameNotFoundException e) {
            // An unknown package fails the load, so the placeholder stays.
            throw new IOException(e);
        }
        if (drawable != null) {
            bitmap = toBitmap(drawable);
        }
        // The source is reported as DISK, because the icon comes from the installed package and
        // not from the network.
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }

    /**
     * A BitmapDrawable's own bitmap; any other icon (adaptive, vector) is drawn at its own size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // An ARGB_8888 bitmap keeps the icon's transparency. Setting the bounds to the canvas size
        // makes the drawable fill the whole bitmap.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
