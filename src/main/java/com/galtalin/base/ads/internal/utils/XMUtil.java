package com.galtalin.base.ads.internal.utils;

import android.content.Context;
import android.provider.Settings;

public final class XMUtil {

    private XMUtil() {
    }

    /**
     * The device's Android id, which networks take as the user id.
     */
    public static String getIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
