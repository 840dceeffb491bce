package kk.cleaner;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Robolectric runs no @Resetter of a shadow that robolectric.properties names, only the resets of
 * the ShadowProviders it finds (META-INF/services): this one empties the host's shadows after each
 * test, so the next one starts as a new phone.
 */
public class HostShadowsReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        PhoneActivityManager.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
