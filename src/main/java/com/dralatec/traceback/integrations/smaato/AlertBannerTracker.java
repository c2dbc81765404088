/*
 * Wraps a Smaato alert banner listener. When the user leaves the activity, the wrapped listener
 * handles it first, then an ad-clicked banner event is posted with the event data and view held by
 * the forwarder base.
 */
package com.dralatec.traceback.integrations.smaato;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.smaato.soma.AlertBannerStateListener;
import com.smaato.soma.internal.views.CustomWebView;

import org.json.JSONObject;

/** Reports the full-screen banner's leave (the user followed the ad) as a click. */
final class AlertBannerTracker extends SmaatoBannerIntegration.AlertBannerForwarder {
    private final SmaatoBannerIntegration outer;

    AlertBannerTracker(SmaatoBannerIntegration outer, AlertBannerStateListener delegate, JSONObject event,
            CustomWebView view) {
        // The forwarder is an inner class of SmaatoBannerIntegration, so its constructor has to be
        // called on the enclosing instance.
        outer.super(delegate, event, view);
        this.outer = outer;
    }

    @Override
    public void onWillLeaveActivity() {
        super.onWillLeaveActivity();
        // Runs after super, so the delegate sees the leave before the click is reported.
        outer.postEvent(LocalEventConsts.EVENT_AD_CLICKED, eventObject, Advertising.AdType.BANNER, viewRef.get());
    }
}
