/*
 * Forwards each activity resume to an ActivityResumeCallback, together with the activity's content
 * frame, and ignores every other lifecycle event. It receives events only once it is registered
 * with the Application as its lifecycle callbacks.
 */
package com.galtalin.base.ads.internal.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Passes each activity resume, with the activity's content frame, to its callback. The frame is
 * null when the content view is not a FrameLayout.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final ActivityResumeCallback callback;

    public ActivityLifecycleTracker(ActivityResumeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // android.R.id.content is the container that holds the layout given to setContentView.
        View content = activity.findViewById(android.R.id.content);
        // The instanceof check turns a missing view or any other kind of view into null instead of
        // a ClassCastException, so the callback must handle null.
        callback.onActivityResumed(content instanceof FrameLayout ? (FrameLayout) content : null);
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
