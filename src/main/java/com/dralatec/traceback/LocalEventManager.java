package com.dralatec.traceback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Passes events by name between the SDK's parts, synchronously on the posting thread. */
public final class LocalEventManager {
    private static final HashMap<String, List<LocalEvent>> listeners = new HashMap<>();

    private LocalEventManager() {
    }

    public static void register(String name, LocalEvent listener) {
        synchronized (listeners) {
            List<LocalEvent> list = listeners.get(name);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(name, list);
            }
            list.add(listener);
        }
    }

    /** Stamps the data with the time and hands it to every listener of the name. */
    public static void post(String name, JSONObject data, Object... params) {
        List<LocalEvent> list;
        synchronized (listeners) {
            list = listeners.containsKey(name) ? new ArrayList<>(listeners.get(name)) : null;
        }
        if (list == null) {
            return;
        }
        try {
            if (!data.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                data.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            }
        } catch (JSONException e) {
        }
        for (LocalEvent listener : list) {
            listener.onEvent(data, params);
        }
    }
}
