/*
 * Module class the SDK creates for Smaato. initialize constructs the banner and event
 * integrations, and the other methods report the module's name and version. Shutdown does nothing,
 * and no SDK version or version bounds are declared.
 */
package com.dralatec.traceback.integrations.smaato;

import android.content.Context;

import com.dralatec.traceback.TracebackListener;

/**
 * Module of the Smaato integrations (banner, video).
 */
public final class TracebackSmaato implements TracebackListener {
    public static final String INTEGRATION_VERSION = "2.1.1";

    @Override
    public void initialize(Context context) {
        // The integrations are constructed here and not kept, so initialize holds no reference to
        // them afterwards.
        new SmaatoBannerIntegration();
        new SmaatoEventIntegration();
    }

    @Override
    public void shutdown() {
    }

    @Override
    public String getListenerName() {
        return AdIntegrationBase.integrationName;
    }

    @Override
    public String getListenerVersion() {
        return INTEGRATION_VERSION;
    }

    @Override
    public String getSdkVersion() {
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
