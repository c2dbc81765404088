/*
 * Receives a key together with its string value.
 */
package com.dralatec.traceback;

public interface OnValueReceivedListener {
    void onValueReceived(String key, String value);
}
