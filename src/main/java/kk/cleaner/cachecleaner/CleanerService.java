/*
 * Every callback runs on the main thread through one Handler, and the scan and clean results also
 * land there, where the shared cache total and the two busy flags are set. A scan queries each
 * installed package's stats one at a time, each query waiting up to 10 seconds, and posts progress
 * after every package. A clean sends one free-storage request, waits up to 3 seconds for its
 * answer, and on success reports the last scan's total as freed. A clean should follow a finished
 * scan, because it reports the stored total as the amount freed.
 */
package kk.cleaner.cachecleaner;

import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bound service that scans every installed package's cache size and frees the caches through the
 * package manager. The work runs on its own threads; the callback is always called on the main
 * thread.
 */
public class CleanerService extends Service {

    /**
     * Every method is called on the main thread, and only while a callback is set.
     */
    public interface CleanerServiceCallback {
        void onScanStarted();

        void onScanProgress(int progress, int total, String currentItem, long size);

        void onScanFinished(List<CacheItem> itemsList);

        void onCleanStarted();

        void onCleanFinished(long memoryFreed);
    }

    public class CleanerBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    /**
     * Binding clients cast this binder to CleanerBinder and call getService to reach the service.
     */
    private final IBinder binder = new CleanerBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CleanerServiceCallback callback;
    /**
     * Set true on the calling thread when the work starts, and false on the main thread just
     * before the finish callback.
     */
    private volatile boolean scanning;
    private volatile boolean cleaning;
    /**
     * Volatile because the clean thread reads it, while the main thread writes it.
     */
    private volatile long cacheSize;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setCallback(CleanerServiceCallback callback) {
        this.callback = callback;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isCleaning() {
        return cleaning;
    }

    /** Sum of the cache sizes found by the last scan (0 after a clean). */
    public long getCacheSize() {
        return cacheSize;
    }

    /**
     * The callback is checked when the runnable runs rather than when it is posted, so a callback
     * cleared in between is skipped and no null is called.
     */
    private void post(final Runnable toCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    toCallback.run();
                }
            }
        });
    }

    /** Blocks the calling (background) thread until the package's stats arrive; null when none. */
    private PackageStats loadStats(String packageName) {
        final PackageStats[] result = new PackageStats[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Passing the service as context means each package gets its own loader and latch.
        PackageStatsLoader loader = new PackageStatsLoader(this, packageName);
        loader.setListener(new PackageStatsLoader.Listener() {
            @Override
            public void onStatsLoaded(PackageStats stats) {
                result[0] = stats;
                done.countDown();
            }

            @Override
            public void onFailure(Failure failure) {
                done.countDown();
            }
        });
        loader.load();
        try {
            // The wait ends after at most 10 seconds; on a timeout, or when onFailure fired,
            // result[0] is still null and the package is skipped.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up can still see it.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * A second call while a scan runs starts another thread alongside the first; nothing here
     * prevents that.
     */
    public void scanCache() {
        scanning = true;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);
                final ArrayList<CacheItem> items = new ArrayList<CacheItem>();
                long total = 0;
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo p = packages.get(i);
                    // The label is loaded before the stats, so progress names each package even
                    // when its stats never arrive.
                    final String label = p.applicationInfo.loadLabel(pm).toString();
                    PackageStats stats = loadStats(p.packageName);
                    // Packages with no stats or an empty cache are counted in the progress but
                    // left out of the list.
                    if (stats != null && stats.cacheSize > 0) {
                        items.add(new CacheItem(p.packageName, label, stats.cacheSize));
                        total += stats.cacheSize;
                    }
                    final int progress = i + 1;
                    final int count = packages.size();
                    // Copied into a final local so the posted runnable reports the total as it
                    // stood after this package.
                    final long sizeSoFar = total;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onScanProgress(progress, count, label, sizeSoFar);
                        }
                    });
                }
                final long found = total;
                // Posted after every progress runnable on the same looper, so it runs last, and
                // the list is handed over only when it is complete.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stored before the callback runs, so getCacheSize already returns the new
                        // total inside onScanFinished.
                        cacheSize = found;
                        scanning = false;
                        if (callback != null) {
                            callback.onScanFinished(items);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the package manager to free as much storage as it can, which empties every app's cache,
     * and reports the scanned cache total as freed (0 when the request fails or goes unanswered).
     */
    public void cleanCache() {
        cleaning = true;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onCleanStarted();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the last scan's total; the amount the system actually freed is not
                // measured.
                final long freed = freeAllCaches() ? cacheSize : 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a successful clean this leaves 0; after a failed one nothing is
                        // subtracted.
                        cacheSize -= freed;
                        cleaning = false;
                        if (callback != null) {
                            callback.onCleanFinished(freed);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * freeStorageAndNotify is hidden, so it is reached by reflection. Its answer decides; the wait
     * for it is bounded: a package manager that takes the request but never answers has failed.
     */
    private boolean freeAllCaches() {
        final boolean[] succeeded = {false};
        final CountDownLatch done = new CountDownLatch(1);
        PackageManager pm = getPackageManager();
        try {
            pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class)
                .invoke(pm, Long.MAX_VALUE, new IPackageDataObserver.Stub() {
                    @Override
                    public void onRemoveCompleted(String packageName, boolean ok) {
                        succeeded[0] = ok;
                        done.countDown();
                    }
                });
            // If no answer comes within 3 seconds, succeeded stays false and the clean counts as
            // failed.
            done.await(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
        return succeeded[0];
    }
}
