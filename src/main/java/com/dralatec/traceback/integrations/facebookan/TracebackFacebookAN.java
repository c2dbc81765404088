/*
 * Module for Facebook Audience Network. initialize creates the three integrations, and the getters
 * report the shared "FacebookAN" name and this module's version.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.content.Context;

import com.dralatec.traceback.TracebackListener;

/**
 * Module of the Facebook Audience Network integrations (native, banner, interstitial).
 */
public final class TracebackFacebookAN implements TracebackListener {
    public static final String INTEGRATION_VERSION = "2.1.1";

    @Override
    public void initialize(Context context) {
        // The created objects are not kept here, so shutdown has nothing to release.
        new FacebookNativeIntegration();
        new FacebookBannerIntegration();
        new FacebookAdIntegration();
    }

    @Override
    public void shutdown() {
    }

    @Override
    public String getListenerName() {
        return BaseAdIntegration.integrationName;
    }

    @Override
    public String getListenerVersion() {
        return INTEGRATION_VERSION;
    }

    @Override
    public String getSdkVersion() {
        // Returns null, as do the min and max getters: this module declares no SDK version or
        // version bounds.
        return null;
    }

    @Override
    public String getMinSdkVersion() {
        return null;
    }

    @Override
    public String getMaxSdkVersion() {
        return null;
    }
}
