package com.dralatec.traceback.tracking;

import android.content.Context;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** With AppsFlyer present: gives the install an id and attaches it to the tracked events. */
final class ReferrerTracker {
    private ReferrerTracker() {
    }

    static void start(Context context) {
        if (!Clock.getPreferences(context).contains("install_uid")) {
            Clock.getPreferences(context).edit().putString("install_uid", UUID.randomUUID().toString()).commit();
        }
    }

    static void attachUid(Context context, JSONObject eventData) throws JSONException {
        eventData.put("install_uid", Clock.getPreferences(context).getString("install_uid", null));
    }
}
