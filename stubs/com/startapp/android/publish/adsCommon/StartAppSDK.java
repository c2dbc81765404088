// Stand-in for the StartApp SDK entry (com.startapp.android.publish.adsCommon.StartAppSDK): keeps the app id
// it was started with; noFill makes every following ad request go unfilled.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public class StartAppSDK {

    public static String appId;
    public static boolean noFill;

    public static void init(Activity activity, String appId, boolean returnAds) {
        StartAppSDK.appId = appId;
    }
}
