/*
 * Logs the placement id of a native ad whose listener was wrapped, running as a SafeRunnable.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.facebook.ads.NativeAd;

/** Notes that a native ad's listener was wrapped. */
final class AdListenerWrappedTask extends SafeRunnable {
    private final FacebookNativeIntegration owner;
    private final NativeAd ad;

    AdListenerWrappedTask(FacebookNativeIntegration owner, NativeAd ad) {
        this.owner = owner;
        this.ad = ad;
    }

    @Override
    public void safeRun() {
        // If ad is null, the exception is caught and logged by SafeRunnable.run and never reaches
        // the thread that runs this task.
        LogUtils.LogDebug("Traceback", "native ad listener wrapped: " + ad.getPlacementId());
    }
}
