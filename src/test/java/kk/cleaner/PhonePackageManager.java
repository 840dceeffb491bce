package kk.cleaner;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's package manager, where Robolectric's falls short of a phone's: freeing storage empties
 * the cache of every installed package (the sizes that getPackageSizeInfo reports afterwards have
 * none), then answers the observer. Like Robolectric's own answer to getPackageSizeInfo, the work is
 * done later, on the main looper, not within the call. The sizes are those Host.installPackage gave.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PhonePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, PackageStats> sizes = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageStatsMap");
            for (PackageStats stats : sizes.values()) {
                stats.cacheSize = 0;
                stats.externalCacheSize = 0;
            }
            if (observer != null) {
                try {
                    observer.onRemoveCompleted(null, true);
                } catch (RemoteException e) {
                    throw e.rethrowFromSystemServer();
                }
            }
        });
    }
}
