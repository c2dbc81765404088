/*
 * Static wrappers over android.util.Log that put every SDK message under the one tag
 * "GaltaLinAds", at info, debug, warn or error level. The private constructor keeps the class from
 * being instantiated.
 */
package com.galtalin.base.ads.internal.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public final class AdLogger {

    private static final String TAG = "GaltaLinAds";

    private AdLogger() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * The Throwable overloads let Log append the exception's stack trace to the message.
     */
    public static void debug(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
