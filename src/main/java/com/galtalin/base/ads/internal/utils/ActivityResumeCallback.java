package com.galtalin.base.ads.internal.utils;

import android.widget.FrameLayout;

/**
 * Told when any of the app's activities resumes, with that activity's content frame.
 */
public interface ActivityResumeCallback {

    void onActivityResumed(FrameLayout contentFrame);
}
