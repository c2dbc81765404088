/*
 * Holds shared SDK start-up state: the app context, the config delivered by the init answer and
 * the advertising id. fetchAdvertisingId runs the provider on a worker thread and blocks its
 * caller until that thread ends. initListener handles the init answer by handing its config to
 * InitConfigTask on a new thread and walking the returned networks by name. config and
 * advertisingId are volatile, so a value written on a worker thread is seen by other threads.
 */
package com.galtalin.base.ads.internal;

import android.content.Context;

import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.internal.server.init.SdkInitConfig;
import com.galtalin.base.ads.internal.server.init.SdkInitListener;
import com.galtalin.base.ads.internal.server.init.SdkInitNetworks;
import com.galtalin.base.ads.internal.server.init.SdkInitResponse;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;
import com.galtalin.base.ads.internal.server.response.AdNetworkParam;
import com.galtalin.base.ads.internal.utils.AdLogger;
import com.galtalin.base.ads.internal.utils.AdvertisingIdProvider;

import java.util.List;

public final class SdkInitializer {

    public Context appContext;

    /**
     * Set by InitConfigTask once the init answer arrived.
     */
    public volatile SdkInitConfig config;
    public volatile String advertisingId;

    /**
     * The one-element array carries the result out of the Runnable, because an anonymous class can
     * only capture effectively final locals.
     */
    public final String fetchAdvertisingId(final Context context) {

        final String[] ad = new String[1];
        Thread fetch = new Thread(new Runnable() {
            @Override
            public void run() {
                ad[0] = AdvertisingIdProvider.getAdvertisingId(context);
            }
        });
        fetch.start();
        // The id is read only once the fetching thread has finished.
        try {
            // Blocks the calling thread until the provider returns; if the wait is interrupted,
            // the method returns whatever ad[0] holds at that moment, which may still be null.
            fetch.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the caller's stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        return ad[0];
    }

    public SdkInitListener initListener = new SdkInitListener() {
        @Override
        public void onSuccess(SdkInitResponse initResponse) {
            AdLogger.log("Init :: success");
            if (initResponse != null) {
                SdkInitConfig initConfig = initResponse.config;
                // The config task runs alongside the network loop below; initConfig may be null
                // and is passed on as it is.
                new Thread(new InitConfigTask(SdkInitializer.this, initConfig)).start();

                SdkInitNetworks initNetworks = initResponse.networks;
                if (initNetworks != null && initNetworks.adNetworks != null) {
                    for (AdNetworkData ad : initNetworks.adNetworks) {
                        // Every entry needs a non-null customData, and params must be non-null for
                        // the adcolony and applovin cases that iterate it.
                        List<AdNetworkParam> params = ad.customData.params;

                        String networkName = ad.networkName;
                        // networkName must be non-null, since a switch on a null String throws
                        // NullPointerException; names other than the three listed take no action.
                        switch (networkName) {
                            case "adcolony":
                                // Known keys are recognized but no initialization is performed
                                for (AdNetworkParam param : params) {
                                    String key = param.key;
                                    switch (key) {
                                        case "aNAppId":

                                            break;
                                        case "video_zone_id":

                                            break;
                                        case "rewarded_video_zone_id":

                                            break;
                                    }
                                }
                                break;

                            case "applovin":
                                AdLogger.log("Initializing AppLovin SDK");
                                for (AdNetworkParam param : params) {
                                    String key = param.key;
                                    // This break leaves only the parameter loop, at the first
                                    // aNAppId key.
                                    if (key.equals("aNAppId")) {
                                        break;
                                    }
                                }
                                break;

                            case "inmobi":
                                break;
                        }
                    }
                }
            } else {
                AdLogger.warn("init response is null");
            }
        }

        @Override
        public void onFailure(XmErrorCode errorCode) {
            // Failure is only logged; config and advertisingId keep their previous values.
            AdLogger.warn("Init :: failure - " + errorCode.toString());
        }
    };
}
