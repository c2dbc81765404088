/*
 * Thin wrappers over android.util.Log for debug and error levels; one error form also logs a
 * throwable's stack trace.
 */
package com.dralatec.traceback;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogError(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
