package com.galtalin.base.ads.internal.utils;

import android.content.Context;

import com.galtalin.base.ads.internal.sdkinfo.AdServerConfig;

public final class ConfigUtils {

    /**
     * Names the Java system property that holds the ad server's base URL, e.g.
     * "http://127.0.0.1:8080". Requests fail with NETWORK_ERROR while it is unset.
     */
    public static final String SERVER_URL_PROPERTY = "galtalin.adserver.url";

    private ConfigUtils() {
    }

    public static String getServerUrl() {
        return System.getProperty(SERVER_URL_PROPERTY);
    }

    /**
     * The app as the ad server knows it: its package and its label.
     */
    public static AdServerConfig getServerConfig(Context context) {
        AdServerConfig config = new AdServerConfig();
        config.packageId = context.getPackageName();
        config.appContext = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        return config;
    }
}
