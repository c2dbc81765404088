package com.dralatec.traceback;

import java.util.ArrayList;

/** Receives the ad actions of the current user. */
public interface UserAdActionsCallback {
    void onAdActionsReceived(ArrayList adActions);

    void onAdActionsFailed(String error);
}
