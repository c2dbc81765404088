package com.galtalin.base.ads.internal;

import com.galtalin.base.ads.internal.server.init.SdkInitConfig;

/**
 * Runs off the main thread once the init answer arrived: keeps the server's SDK config on the
 * initializer and fetches the advertising id, which later ad requests send.
 */
final class InitConfigTask implements Runnable {

    private final SdkInitializer initializer;
    private final SdkInitConfig config;

    InitConfigTask(SdkInitializer initializer, SdkInitConfig config) {
        this.initializer = initializer;
        this.config = config;
    }

    @Override
    public void run() {
        initializer.advertisingId = initializer.fetchAdvertisingId(initializer.appContext);
        initializer.config = config;
    }
}
