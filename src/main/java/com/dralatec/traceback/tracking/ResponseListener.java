package com.dralatec.traceback.tracking;

import org.json.JSONObject;

/** Receives the answer to a tracking server request. */
interface ResponseListener {
    void onSuccess(JSONObject json);

    /** Called with the server's answer, or null when no answer came. */
    void onFailure(AdResponse response);
}
