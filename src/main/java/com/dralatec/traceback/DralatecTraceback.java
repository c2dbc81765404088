package com.dralatec.traceback;

import android.app.Activity;

import com.dralatec.traceback.tracking.ActivityProvider;

/**
 * Public entry of the tracking SDK.
 */
public final class DralatecTraceback {
    private DralatecTraceback() {
    }

    /**
     * Starts the SDK from the host app's first activity; later calls do nothing.
     */
    public static synchronized void start(Activity activity) {
        if (ActivityProvider.getInstance() == null) {
            ActivityProvider.start(activity);
        }
    }
}
