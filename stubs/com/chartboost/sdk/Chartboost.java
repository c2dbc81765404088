// Stand-in for the Chartboost SDK's entry class (com.chartboost.sdk.Chartboost): its version and the app's
// delegate, which it keeps; a test plays the SDK's events by calling the kept delegate (getDelegate()).
package com.chartboost.sdk;

public class Chartboost {

    /** Mediation details an app may hand to the SDK; only its type is looked up. */
    public static class CBMediation {
    }

    private static ChartboostDelegate delegate;

    public static String getSDKVersion() {
        return "6.6.3";
    }

    public static ChartboostDelegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(ChartboostDelegate delegate) {
        Chartboost.delegate = delegate;
    }
}
