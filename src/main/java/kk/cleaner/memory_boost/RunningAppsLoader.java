/*
 * Lists the apps that are running, sorts them by memory use, and reports to a ScanCallback. The
 * constructor starts an AsyncTask at once, whose callbacks run in the order onScanStarted,
 * onScanProgress per app, then onScanFinished. The worker asks ActivityManager for running
 * processes, or runs the ps command when that list is null or has only one entry. Each process is
 * matched to an installed app by name, apps on the exclusion list are skipped, and the rest become
 * preselected AppInfo entries. The result is sorted largest memory first.
 */
package kk.cleaner.memory_boost;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kk.androidutils.MemoryUtils;
import kk.cleaner.util.AppLogger;

public class RunningAppsLoader {
    private Context context;
    private ActivityManager activityManager;
    private ScanCallback callback;
    /**
     * A static list shared by all loaders, matched against the package name; a matching app is
     * skipped before any progress is sent for it.
     */
    private static ArrayList<String> excludedPackages = new ArrayList<String>() {
        {
            add("android");
            add("com.android.systemui");
            add("com.qualcomm.services.location");
            add("com.motorola.motocare");
            add("inno.cheetah_cleaner");

        }
    };


    /**
     * A new loader must be built for each scan, since the task is started here and an AsyncTask
     * runs only once.
     */
    public RunningAppsLoader(Context context, ScanCallback callback) {
        this.context = context;
        this.callback = callback;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        new LoadAppsTask().execute();
    }

    public interface ScanCallback {
        void onScanStarted();

        void onScanProgress(int progress, int total, String appName);

        void onScanFinished(ArrayList<AppInfo> apps);

    }

    /**
     * Runs the scan on a background thread while the callback methods, reached through
     * onPreExecute, onProgressUpdate and onPostExecute, run on the main thread.
     */
    private class LoadAppsTask extends AsyncTask<Void, String, ArrayList<AppInfo>> {

        /**
         * Loads running apps in background
         */
        protected ArrayList<AppInfo> loadRunningApps(Void... params) {
            ArrayList<AppInfo> apps = new ArrayList<>();
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            // A list of one or fewer entries is treated like null and sends the scan to the ps
            // output.
            if (processes != null && processes.size() > 1) {
                AppLogger.log("TAG", "@@@@@@@@@@@ true :: " + processes.size());

                for (int i = 0; i < processes.size(); i++) {
                    ActivityManager.RunningAppProcessInfo info = processes.get(i);
                    ApplicationInfo app = null;
                    try {
                        // Process names that are not package names, such as ones with a ":"
                        // suffix, throw, leaving app null so the entry is skipped.
                        app = context.getPackageManager().getApplicationInfo(info.processName, 0);
                    } catch (Exception e) {

                    }

                    if (app != null) {
                        if (excludedPackages.contains(app.packageName)) {
                            continue;
                        }
                        AppInfo ai = new AppInfo();
                        ai.setLabel(app.loadLabel(context.getPackageManager()).toString());
                        ai.setPackageName(app.packageName);
                        ai.setSelected(true);
                        ai.setPid(info.pid);
                        ai.setMemory(MemoryUtils.getIndividualAppRam(info.pid));
                        apps.add(ai);
                        // Progress values go as strings because the task's progress type is
                        // String; publishUpdate parses them back. The first value is the loop
                        // index, so it is at most size minus one.
                        publishProgress(i + "", processes.size() + "", ai.getLabel());
                    }
                    // The 50 ms pause per process paces the progress bar, e.g. 40 processes take
                    // at least two seconds.
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AppLogger.log("TAG", "@@@@@@@@@@@ false");
                // Fall back to parsing the output of ps
                try {
                    Process ps = Runtime.getRuntime().exec("ps");

                    StringBuffer buf = new StringBuffer();
                    InputStreamReader reader = new InputStreamReader(ps.getInputStream());

                    char[] chars = new char[1024];
                    int n;
                    while ((n = reader.read(chars)) != -1) {
                        buf.append(chars, 0, n);
                    }
                    // The output is read in 1024-char chunks before the process is waited on, so
                    // a long listing cannot fill the pipe and block ps; then its streams are
                    // released.
                    reader.close();
                    ps.waitFor();
                    ps.destroy();
                    String[] result = buf.toString().split("\n");

                    // The header row and the last line of the output are skipped.
                    for (int i = 1; i < result.length - 1; i++) {
                        String[] parts = result[i].split("[\\s]+");

                        // parts[0] is taken as the user column; rows owned by root are skipped
                        // without a pause.
                        if (!parts[0].equals("root")) {
                            String processName = parts[parts.length - 1];
                            // A row whose second column is not a number throws, and the outer
                            // catch ends the ps scan with the apps found so far.
                            int pid = Integer.parseInt(parts[1]);

                            ApplicationInfo app = null;
                            try {
                                app = context.getPackageManager().getApplicationInfo(processName, 0);
                            } catch (Exception e) {

                            }
                            if (app != null) {
                                if (excludedPackages.contains(app.packageName)) {
                                    continue;
                                }
                                AppInfo ai = new AppInfo();
                                ai.setLabel(app.loadLabel(context.getPackageManager()).toString());
                                ai.setPackageName(app.packageName);
                                ai.setSelected(true);
                                ai.setPid(pid);
                                ai.setMemory(MemoryUtils.getIndividualAppRam(pid));
                                apps.add(ai);
                                // Here the total is the line count including the header, so the
                                // bar's total differs from the loop's range.
                                publishProgress(i + "", result.length + "", ai.getLabel());
                            }
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // The sort also runs when the ps scan failed, so a partial list is still delivered in
            // order.
            Collections.sort(apps, new MemoryComparator());
            return apps;
        }

        /**
         * Passes the loaded apps to the callback.
         */
        protected void deliverResult(ArrayList<AppInfo> apps) {
            super.onPostExecute(apps);
            callback.onScanFinished(apps);

        }

        /**
         * Forwards the scan progress to the callback.
         */
        protected void publishUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Expects exactly three values in the order index, total, label, matching both
            // publishProgress calls.
            callback.onScanProgress(Integer.parseInt(progress[0]), Integer.parseInt(progress[1]), progress[2]);

        }

        @Override
        protected ArrayList<AppInfo> doInBackground(Void... params) {
            return loadRunningApps(params);
        }

        @Override
        protected void onPostExecute(ArrayList<AppInfo> apps) {
            deliverResult(apps);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            callback.onScanStarted();
        }

        @Override
        protected void onProgressUpdate(String... updates) {
            publishUpdate(updates);
        }
    }

    /**
     * Holds one scanned app; the loader sets every entry to selected, and the activity flips the
     * flag on taps.
     */
    public static class AppInfo implements Serializable {

        private String label, packageName;
        private long memory;
        private boolean selected;
        private int pid;

        public String getLabel() {
            return label;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public void setMemory(long memory) {
            this.memory = memory;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public boolean isSelected() {
            return selected;
        }

        public long getMemory() {
            return memory;
        }
    }

    private class MemoryComparator implements Comparator {
        public int compareByMemory(AppInfo a1, AppInfo a2) {
            Long e1 = a1.getMemory();
            Long e2 = a2.getMemory();
            // Comparing the second value to the first gives descending order, e.g. memories of 300
            // and 120 place 300 first.
            return e2.compareTo(e1);
        }

        @Override
        public int compare(Object a1, Object a2) {
            return compareByMemory((AppInfo) a1, (AppInfo) a2);
        }

    }

}
