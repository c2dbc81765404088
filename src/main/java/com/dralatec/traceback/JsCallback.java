package com.dralatec.traceback;

/** Result of a script run in a {@link JsContext}. */
public interface JsCallback {
    void onResult(String result);

    void onError(String error);
}
