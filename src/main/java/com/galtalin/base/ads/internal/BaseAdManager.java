package com.galtalin.base.ads.internal;

import android.content.Context;

import com.galtalin.base.ads.internal.sdkinfo.AdServerConfig;
import com.galtalin.base.ads.internal.server.request.AdServerRequest;
import com.galtalin.base.ads.internal.server.request.AdServerRequester;
import com.galtalin.base.ads.internal.server.request.DefaultRequestExecutor;
import com.galtalin.base.ads.internal.utils.ConfigUtils;

/**
 * What the four ad managers share: the first one created starts the SDK, and each asks the ad
 * server for its ad unit through requestAd.
 */
public abstract class BaseAdManager {

    /**
     * Created once per process, by the first ad manager.
     */
    static SdkInitializer sdkInitializer;

    protected BaseAdManager(Context context) {
        startSdk(context);
    }

    /**
     * Creates the SdkInitializer and asks the ad server for the init answer, which reaches the
     * initializer's initListener on the main thread.
     */
    private static synchronized void startSdk(Context context) {
        if (sdkInitializer != null) {
            return;
        }
        sdkInitializer = new SdkInitializer();
        sdkInitializer.appContext = context.getApplicationContext();
        AdServerConfig config = ConfigUtils.getServerConfig(context);
        new AdServerRequester(new DefaultRequestExecutor()).init(config.appContext, config.packageId, sdkInitializer.initListener);
    }

    /**
     * Asks the ad server for this app's ad unit of the given format; height is the wanted height
     * in dp, 0 for full-screen formats.
     */
    public static void requestAd(Context context, AdServerRequester requester, AdFormat format, int height,
                                 AdServerRequester.AdServerResponseListener listener) {
        AdServerConfig config = ConfigUtils.getServerConfig(context);
        AdServerRequest request = new AdServerRequest(config.appContext, config.packageId, format.mValue, height, null, null);
        request.requestData.advertisingId = sdkInitializer.advertisingId;
        requester.request(request, listener);
    }
}
