package com.galtalin.base.ads.internal.utils;

import android.content.Context;

/**
 * Reads the advertising id through Google Play services when the app bundles them. It blocks, so
 * it must not run on the main thread.
 */
public final class AdvertisingIdProvider {

    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private AdvertisingIdProvider() {
    }

    /**
     * Returns null when Play services are missing or give no id.
     */
    public static String getAdvertisingId(Context context) {
        if (!Reflection.classFound(CLIENT_CLASS)) {
            return null;
        }
        try {
            Reflection.MethodBuilder infoCall = new Reflection.MethodBuilder(null, "getAdvertisingIdInfo");
            infoCall.isStatic = true;
            infoCall.targetClass = Class.forName(CLIENT_CLASS);
            Object info = infoCall.addParam(Context.class, context).execute();
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Exception e) {
            AdLogger.warn("Advertising id unavailable: " + e);
            return null;
        }
    }
}
