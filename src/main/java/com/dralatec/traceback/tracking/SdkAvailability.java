package com.dralatec.traceback.tracking;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.android.tracker.Feature;

import net.singular.sdk.Singular;

/** Whether the attribution SDKs were linked into the app, so they can be named directly. */
final class SdkAvailability {
    private SdkAvailability() {
    }

    static boolean isAvailable() {
        try {
            return AppsFlyerLib.class != null && Adjust.class != null && Feature.class != null
                    && Singular.class != null;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
}
