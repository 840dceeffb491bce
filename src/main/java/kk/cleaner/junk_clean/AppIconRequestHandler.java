package kk.cleaner.junk_clean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for "app-icon-apk:<path>" URIs. It loads the icon stored inside an APK file on
 * disk.
 */
public class AppIconRequestHandler extends RequestHandler {

	private PackageManager packageManager;

	public AppIconRequestHandler(Context context) {
		packageManager = context.getPackageManager();
	}

	@Override
	public boolean canHandleRequest(Request data) {
		return "app-icon-apk".equals(data.uri.getScheme());
	}

	@Override
	public Result load(Request data, int networkPolicy) throws IOException {
		// Removing the scheme prefix leaves the file path. For example,
		// "app-icon-apk:/sdcard/a.apk" gives "/sdcard/a.apk".
		String apkPath = data.uri.toString().replace("app-icon-apk:", "");
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
		Drawable appIcon = null;
		if(packageInfo!=null){
			// Point the archive's application info at the file so its icon can be loaded
			packageInfo.applicationInfo.sourceDir = apkPath;
			packageInfo.applicationInfo.publicSourceDir = apkPath;
			if(packageInfo.applicationInfo.loadIcon(packageManager)!=null){
				appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
			}
		}
		// An archive that can't be parsed or has no icon fails the load. Any kind of icon is
		// turned into a bitmap.
		if (appIcon == null) throw new IOException("No icon in " + apkPath);
		return new Result(kk.cleaner.appmanager.AppIconRequestHandler.toBitmap(appIcon), Picasso.LoadedFrom.DISK);
	}
}
