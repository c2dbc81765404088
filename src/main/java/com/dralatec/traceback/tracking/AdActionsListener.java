/*
 * Handles the reply to an ad actions request. On success it logs the JSON, parses it into a list
 * with ActivityProvider.parseAdActions, and stores both the raw JSON and the current Clock time in
 * the manager's key-value store. It then hands the list to the callback. An exception anywhere on
 * that path, or a failure response, makes it report an error message to callback.onAdActionsFailed
 * instead. Each path calls manager.onAdActionsRequestDone before it calls the callback.
 */
package com.dralatec.traceback.tracking;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.UserAdActionsCallback;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Callback that receives the ad actions for the current user.
 */
final class AdActionsListener implements ResponseListener {
    private static char[] alphabet = {};
    private static long key = 9101579288564848838L;

    private static String decodeChars(char intKey, int k, int offset) {
        char[] chars = new char[k];
        for (int i = 0; i < k; i++) {
            // Each output char is alphabet[offset + i] XORed with i * key and with intKey, and the
            // casts keep only the low 16 bits of the long result.
            chars[i] = (char) (int) (alphabet[offset + i] ^ (i * key) ^ intKey);
        }
        return new String(chars);
    }

    private ActivityProvider manager;
    private UserAdActionsCallback callback;

    AdActionsListener(ActivityProvider manager, UserAdActionsCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject adActionsJSON) {
        try {
            LogUtils.LogDebug(decodeChars('\u2a1b', 16, 0).intern(), decodeChars('\0', 32, 16).intern() + adActionsJSON.toString());
            ArrayList adActionsList = ActivityProvider.parseAdActions(adActionsJSON);
            // The raw JSON string is stored, not the parsed list.
            manager.keyValueStore.put(decodeChars('\0', 14, 48).intern(), adActionsJSON.toString());
            // The timestamp is saved as a decimal string of Clock.now().
            manager.keyValueStore.put(decodeChars('\ua09a', 19, 62).intern(), Long.toString(Clock.now()));
            manager.onAdActionsRequestDone();
            callback.onAdActionsReceived(adActionsList);
        } catch (Exception e) {
            manager.onAdActionsRequestDone();
            String errMsg = decodeChars('\0', 36, 81).intern() + e.getLocalizedMessage();
            LogUtils.LogError(decodeChars('\u2a1b', 16, 0).intern(), errMsg);
            callback.onAdActionsFailed(errMsg);
        }
    }

    @Override
    public void onFailure(AdResponse response) {
        manager.onAdActionsRequestDone();
        // A null response is reported with code -1; otherwise the response's status code is
        // appended to the message.
        int errCode = (response == null) ? -1 : response.status.code;
        String errMsg = decodeChars('\u792f', 36, 117).intern() + errCode;
        LogUtils.LogError(decodeChars('\u2a1b', 16, 0).intern(), errMsg);
        callback.onAdActionsFailed(errMsg);
    }
}
