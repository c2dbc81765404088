/*
 * Static helpers for the tracking package. They give the current time in milliseconds, used in
 * report keys, and open the "traceback" preferences file, which is the same file
 * ActivityProvider's keyValueStore uses. Event registration is passed straight on to
 * LocalEventManager.
 */
package com.dralatec.traceback.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventManager;

/** Time, the SDK's preferences and event registration for the tracking parts. */
final class Clock {
    private Clock() {
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("traceback", Context.MODE_PRIVATE);
    }

    static void registerLocalEvent(Context context, String name, LocalEvent listener) {
        LocalEventManager.register(name, listener);
    }
}
