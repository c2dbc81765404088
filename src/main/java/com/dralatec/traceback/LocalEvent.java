package com.dralatec.traceback;

import org.json.JSONObject;

/** Listener of an event posted through {@link LocalEventManager}. */
public abstract class LocalEvent {
    public abstract void onEvent(JSONObject data, Object... params);

    /** The index-th extra argument of the event, or null. */
    @SuppressWarnings("unchecked")
    protected <T> T getParam(int index, Object[] params) {
        return (params != null && index < params.length) ? (T) params[index] : null;
    }
}
