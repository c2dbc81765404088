// Stand-in for the Adjust SDK's entry class (com.adjust.sdk.Adjust): its one default instance, which holds the
// SDK's ActivityHandler once the app has started the SDK (start), and the device's Adjust id.
package com.adjust.sdk;

public class Adjust {

    private static final Adjust defaultInstance = new Adjust();

    private ActivityHandler activityHandler;

    public static Adjust getDefaultInstance() {
        return defaultInstance;
    }

    public static synchronized ActivityHandler start(String adid) {
        defaultInstance.activityHandler = new ActivityHandler(adid);
        return defaultInstance.activityHandler;
    }

    public static synchronized String getAdid() {
        return defaultInstance.activityHandler == null ? null : defaultInstance.activityHandler.adid;
    }
}
