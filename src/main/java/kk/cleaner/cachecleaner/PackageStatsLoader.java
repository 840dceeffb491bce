package kk.cleaner.cachecleaner;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;

/**
 * Asks the package manager for one package's sizes (code, data, cache). The answer comes on the
 * package manager's thread, not necessarily the caller's.
 */
public class PackageStatsLoader {

    public interface Listener {

        enum Failure {
            /** The package-size query could not be made on this device. */
            QUERY_UNAVAILABLE,
            /** The package manager answered without sizes, e.g. for an unknown package. */
            NO_STATS
        }

        void onStatsLoaded(PackageStats stats);

        void onFailure(Failure failure);
    }

    private final Context context;
    private final String packageName;
    private Listener listener;

    public PackageStatsLoader(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * getPackageSizeInfo is hidden, so it is reached by reflection; a device without it (or one
     * that refuses it) reports QUERY_UNAVAILABLE.
     */
    public void load() {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
                .invoke(pm, packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                        if (succeeded && stats != null) {
                            listener.onStatsLoaded(stats);
                        } else {
                            listener.onFailure(Listener.Failure.NO_STATS);
                        }
                    }
                });
        } catch (Exception e) {
            listener.onFailure(Listener.Failure.QUERY_UNAVAILABLE);
        }
    }
}
