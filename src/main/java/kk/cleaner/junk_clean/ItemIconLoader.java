package kk.cleaner.junk_clean;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import inno.cheetah_cleaner.R;

import java.io.File;

import kk.androidutils.ActivityUtil;
import kk.cleaner.activity.UILApplication;
import kk.cleaner.junk_clean.JunkScanner.JunkItem;
import kk.cleaner.util.AppLogger;

/**
 * Sets a row icon by item type. For unknown caches it also rewrites the item title.
 */
public class ItemIconLoader {

	public static void loadItemIcon(Activity activity, ImageView imageView, JunkItem junkItem){
		switch (junkItem.getType()) {
		case APK_FILES:
			// The prefix routes this load to AppIconRequestHandler.
			UILApplication.picasso.load("app-icon-apk:" + junkItem.getPath())
					.fit().centerCrop()
					.config(Bitmap.Config.RGB_565)
					.placeholder(R.drawable.placeholder_apk)
					.into(imageView);
			break;

		case EMPTY_FOLDER:
			imageView.setImageResource(R.drawable.advanced_clean_empty_folders);
			break;

		case MEDIA_FILES_MORE_10MB:
			// Type 1 loads the file directly. Types 2 and 3 go through custom URI schemes. Any
			// other type gets the generic media icon.
			int fileType = MediaTypeResolver.getFileType(junkItem.getPath());
			if(fileType == 1){
				UILApplication.picasso.load(new File(junkItem.getPath()))
						.fit().centerCrop()
						.config(Bitmap.Config.RGB_565)
						.placeholder(R.drawable.advanced_clean_media_files)
						.into(imageView);
			}
			else if(fileType == 2){
				UILApplication.picasso.load(UriSchemes.SCHEME + ":" + junkItem.getPath())
						.fit().centerCrop()
						.config(Bitmap.Config.RGB_565)
						.placeholder(R.drawable.advanced_clean_media_files)
						.into(imageView);
			}
			else if(fileType == 3){
				UILApplication.picasso.load("byte:" + junkItem.getPath())
						.fit().centerCrop()
						.config(Bitmap.Config.RGB_565)
						.placeholder(R.drawable.advanced_clean_media_files)
						.into(imageView);
			}else{
				imageView.setImageResource(R.drawable.advanced_clean_media_files);
			}
			break;

		case OTHER_FILES_MORE_10MB:
			imageView.setImageResource(R.drawable.advanced_clean_other_files);
			break;

		case TEMPORARY_FILES:
			imageView.setImageResource(R.drawable.advanced_clean_temp_files);
			break;

		case THUMBNAIL_CACHE:
			imageView.setImageResource(R.drawable.advanced_clean_thumbnail_cache);
			break;

		case UNKNOWN_CACHE:
			// The folder above the cache path is taken as the package name. For example,
			// "/data/com.example.app/cache" gives "com.example.app".
			String pkgName = parentFolderName(junkItem.getPath());
			AppLogger.log("TAG", "@@@@@@@@@@ pkgName :: " + pkgName);
			Drawable icon = ActivityUtil.getApkIconFromPackageName(activity, pkgName);
			if(icon != null){
				imageView.setImageDrawable(icon);
			}else{
				imageView.setImageResource(R.drawable.advanced_clean_unknown_cache);
			}
			// The title falls back to the package name when no app name is found.
			String name = ActivityUtil.getAppName(activity, pkgName);
			if(TextUtils.isEmpty(name)){
				junkItem.setTitle(pkgName + " cache");
			}else{
				junkItem.setTitle(name + " cache");
			}
			break;
		default:
			break;
		}
	}

	// Returns the second-to-last segment of the path
	private static String parentFolderName(String path){
		// split drops trailing empty strings, so "/x/y/" gives "x". A path with fewer than two
		// segments throws ArrayIndexOutOfBoundsException.
		String[] segments = path.split("/");
		return segments[segments.length - 2];
	}
}
