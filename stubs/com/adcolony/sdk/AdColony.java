// Stand-in for the AdColony SDK entry (com.adcolony.sdk.AdColony): keeps the app id, zones, app options and
// reward listener it is given; a request is answered on the main looper. noFill makes every following request
// go unfilled.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {

    public static String appId;
    public static String[] zoneIds;
    public static AdColonyAppOptions appOptions;
    public static AdColonyRewardListener rewardListener;
    public static boolean noFill;

    public static void configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        AdColony.appOptions = options;
        AdColony.appId = appId;
        AdColony.zoneIds = zoneIds;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static void requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener, final AdColonyAdOptions options) {
        final boolean fill = !noFill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill)
                    listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener, options));
                else
                    listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
    }
}
