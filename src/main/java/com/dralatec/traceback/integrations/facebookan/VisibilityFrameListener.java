package com.dralatec.traceback.integrations.facebookan;

import android.view.View;

import com.facebook.ads.NativeAd;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IntegrationUtils;

/**
 * This frame listener is registered whenever an ad's view is not yet visible, and watches the
 * screen until it is visible, so the ad display is only tracked when actually shown on the screen.
 */
final class VisibilityFrameListener implements FrameListener {
    /** Instance owning {@code this} listener. */
    private FacebookNativeIntegration owner;
    /** View of the {@link #ad} we're tracking. */
    private View view;
    /** {@link NativeAd} we're keeping an eye on. */
    private NativeAd ad;

    /**
     * Constructor.
     *
     * @param owner
     *            Owning integration instance.
     * @param view
     *            {@link View} to track.
     * @param ad
     *            {@link NativeAd} matching the view.
     */
    VisibilityFrameListener(FacebookNativeIntegration owner, View view, NativeAd ad) {
        super();
        this.owner = owner;
        this.view = view;
        this.ad = ad;
    }

    @Override
    public final void onFrameChanged() {
        if (IntegrationUtils.isViewVisible(this.view)) {
            // we can track a display, as the view is visible.
            this.owner.trackDisplay(this.ad);
            // stop listening.
            IntegrationUtils.removeFrameListener(this);
        } else if (null == this.view.getParent()) {
            // the view has been removed from its hierarchy, so it won't be displayed - stop listening.
            IntegrationUtils.removeFrameListener(this);
        }
    }
}
