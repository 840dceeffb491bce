/*
 * Sets up process-wide state when the app starts: the store setting, a static self reference
 * behind getAppContext, and one shared Picasso instance with four custom request handlers. On
 * first run it also starts a background thread that checks each storage root for writability and
 * records an unwritable root in preferences.
 */
package kk.cleaner.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import kk.androidutils.StoreUtils;
import kk.cleaner.junk_clean.ApkRequestHandler;
import kk.cleaner.junk_clean.AppIconRequestHandler;
import kk.cleaner.junk_clean.JunkRequestHandler;
import kk.cleaner.util.AppLogger;
import kk.cleaner.util.StoragePermissionHelper;

public class UILApplication extends Application {

	/**
	 * Stays null until onCreate assigns it, so callers must not use it before the Application is
	 * created.
	 */
	public static Picasso picasso;
	private SharedPreferences preferences;
	private JunkRequestHandler junkRequestHandler;
	private AppIconRequestHandler apkIconRequestHandler;
	private kk.cleaner.appmanager.AppIconRequestHandler appIconRequestHandler;
	private ApkRequestHandler apkRequestHandler;
	private static UILApplication instance;

	/**
	 * Depends on instance, which is set in onCreate; a call before then throws a
	 * NullPointerException.
	 */
	public static Context getAppContext(){
		return instance.getApplicationContext();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		StoreUtils.initStoreName(0);
		instance=this;
		junkRequestHandler = new JunkRequestHandler();
		apkIconRequestHandler = new AppIconRequestHandler(this);
		appIconRequestHandler = new kk.cleaner.appmanager.AppIconRequestHandler(this);
		apkRequestHandler = new ApkRequestHandler();
		// Each handler added here lets the shared Picasso serve that handler's kind of request,
		// and build() fixes that set for the process.
		picasso = new Picasso.Builder(getApplicationContext()).addRequestHandler(junkRequestHandler).addRequestHandler(apkIconRequestHandler).addRequestHandler(appIconRequestHandler).addRequestHandler(apkRequestHandler).build();
		preferences=PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true and is cleared only after the loop finishes. If the process
        // ends before that, the check runs again on the next launch.
        if(preferences.getBoolean("storage_test_first_time",true)){
            new Thread(){
                @Override
                public void run() {
                    for(String root:AppLogger.getStorageRoots()){
                        if(!StoragePermissionHelper.isWritable(root)){
                            // Every unwritable root is written to the same key, so only the last
                            // one found is kept.
                            preferences.edit().putString("storage_test_root",root).commit();
                        }
                    }
                    preferences.edit().putBoolean("storage_test_first_time",false).commit();
                }
            }.start();
        }

	}

}
