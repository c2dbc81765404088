/*
 * Swaps a static WeakHashMap field of NativeAd for a WeakViewTracker. The field is found by
 * reflection as the first field of that type, and the tracker wraps the old map together with the
 * owning integration. The current value is checked first, so running again leaves an installed
 * tracker in place rather than wrapping it twice.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;
import com.facebook.ads.NativeAd;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/** Replaces the SDK's map of registered native ad views by a {@link WeakViewTracker}. */
final class ViewTrackerInstaller extends SafeRunnable {
    private final FacebookNativeIntegration owner;

    ViewTrackerInstaller(FacebookNativeIntegration owner) {
        this.owner = owner;
    }

    @Override
    public void safeRun() throws IllegalAccessException {
        Field field = IntegrationUtils.getFirstFieldOfType(NativeAd.class, WeakHashMap.class, false);
        WeakHashMap views = (WeakHashMap) field.get(null);
        if (!(views instanceof WeakViewTracker)) {
            field.set(null, new WeakViewTracker(owner, views));
        }
    }
}
