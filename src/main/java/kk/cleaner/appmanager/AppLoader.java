/*
 * Builds the two lists that the app manager shows, user apps and system apps, each entry with its
 * label and size. Creating an AppLoader starts an AsyncTask at once. onPreExecute clears the lists
 * and calls onLoadStart. The background pass then visits the packages one at a time and reports
 * progress. Finally onPostExecute hands both lists, sorted by total size, to onLoadComplete. The
 * size query for each package answers through a listener, so the background thread counts pending
 * queries in an AtomicInteger and waits for zero before going on to the next package.
 */
package kk.cleaner.appmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kk.androidutils.ActivityUtil;
import kk.cleaner.cachecleaner.PackageStatsLoader;

public class AppLoader {

	private ActivityManager activityManager;
	private Context context;
	private AppManagerCallback callback;
	/**
	 * Both lists are filled on the background thread and read in onPostExecute. The callback
	 * receives these same list objects.
	 */
	ArrayList<AppInfo> installedApps = new ArrayList<AppInfo>();
	ArrayList<AppInfo> systemApps = new ArrayList<AppInfo>();
	
	
	public AppLoader(Context context, AppManagerCallback callback) {
		this.context = context;
		this.callback = callback;
		
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// execute runs onPreExecute, and with it onLoadStart, on the calling thread before it
		// returns. The constructor therefore belongs on the main thread, and the callback must be
		// ready to show its dialog.
		new AppLoadTask().execute();
	}
	
	
	
	public static class AppInfo {
		//data
		private String packageName;
		private String label;
		private long apkSize;
		private long externalDataSize;

		//to mass select uninstall
		private boolean selected = false;
		
		
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public boolean isSelected() {
			return selected;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getLabel() {
			return label;
		}

		public long getApkSize() {
			return apkSize;
		}

		public long getExternalDataSize() {
			return externalDataSize;
		}

		
	}
	
	
	/* orders apps by total size, largest first */
	private class SizeComparator implements Comparator {
		
		public int compareSize(AppInfo app1, AppInfo app2) {
			// app2 is compared to app1, so larger totals come first. With totals of 300 and 500,
			// the result is positive and the 500 entry sorts ahead.
			return Long.valueOf(app2.getApkSize() + app2.getExternalDataSize()).compareTo(app1.getApkSize() + app1.getExternalDataSize());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareSize((AppInfo) o1, (AppInfo) o2);
		}
	}

	
	public interface AppManagerCallback {
		public void onLoadStart();
		public void onLoadProgress(int progress, int max, String message);
		public void onLoadComplete(ArrayList<AppInfo> installedApps, ArrayList<AppInfo> systemApps);
	}
	
	
	
	
	
	
	/* async task to scan all installed apps and their sizes */
	private class AppLoadTask extends AsyncTask<Void, String, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			installedApps.clear();
			systemApps.clear();
			
			callback.onLoadStart();
		}
		
		
		@Override
		protected Void doInBackground(Void... params) {
			// A failed query leaves the list empty, so both tabs come out empty.
			List<PackageInfo> packages = new ArrayList<PackageInfo>();
			try {
				packages = context.getPackageManager().getInstalledPackages(0);
			} catch (Exception ex) {
			}
			final AtomicInteger waitingSize = new AtomicInteger(0);
			
			for (int n = 0; n < packages.size(); n++) {
				PackageInfo p = packages.get(n);
				final ApplicationInfo info = p.applicationInfo;

				//update the data
				final AppInfo appData = new AppInfo();

				//package name, label and sizes (apk and external data)
				try {
					appData.packageName = p.packageName;
					appData.label = info.loadLabel(context.getPackageManager()).toString();
					// An empty label falls back to the package name, so every row has text.
					if(TextUtils.isEmpty(appData.label)) {
						appData.label = appData.packageName;
					}
					// The counter is raised before the query starts, so the wait loop below cannot
					// pass before the listener has run. Each listener method lowers it again.
					waitingSize.incrementAndGet();
					PackageStatsLoader statsLoader = new PackageStatsLoader(context, appData.packageName);
					statsLoader.setListener(new PackageStatsLoader.Listener() {

						@Override
						public void onFailure(PackageStatsLoader.Listener.Failure failure) {
							waitingSize.decrementAndGet();
						}

						@Override
						public void onStatsLoaded(PackageStats stats) {
							appData.apkSize = ActivityUtil.getApkSize(info, stats);
							appData.externalDataSize = ActivityUtil.getApkExternalDataSize(stats);
							waitingSize.decrementAndGet();
						}
						
					});
					statsLoader.load();
				} catch(Exception e) {
					// A package whose label or stats query throws is left out of both lists.
					continue;
				}

				//add to the list
				if(ActivityUtil.isSystemApp(info)) {
					systemApps.add(appData);
				} else {
					installedApps.add(appData);
				}
				
				// Progress travels as strings because the task's progress type is String, and
				// onProgressUpdate parses it back. n is zero-based, so with 120 packages the last
				// report is 119 of 120.
				publishProgress("" + n, "" + packages.size(), appData.getLabel());
				
				//wait for the size stats
				while(waitingSize.get() > 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			//order the list
			Collections.sort(installedApps, new SizeComparator());
			Collections.sort(systemApps, new SizeComparator());
			
			return null;
		}
		
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread. values holds index, count and label, in the order
			// publishProgress sent them.
			callback.onLoadProgress(Integer.parseInt(values[0]), Integer.parseInt(values[1]), values[2]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			callback.onLoadComplete(installedApps, systemApps);
		}
	}
	
	
}
