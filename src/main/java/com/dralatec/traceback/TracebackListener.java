package com.dralatec.traceback;

import android.content.Context;

/** A module that watches one ad SDK; loaded by name at start. */
public interface TracebackListener {
    void initialize(Context context);

    void shutdown();

    String getListenerName();

    String getListenerVersion();

    String getSdkVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();
}
