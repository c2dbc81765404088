/*
 * Drives a repeating main-thread loop that calls each registered FrameListener once per step while
 * the app lifecycle reports active. The constructor subscribes to the app-to-foreground local
 * event, so returning to the foreground calls startFrameLoop. startFrameLoop posts one
 * SafeRunnable that notifies the listeners and then schedules itself again, through a reused
 * Choreographer frame callback or, below API 16, a 50 ms handler delay. The scheduled flag keeps a
 * second start from posting another loop while one is pending. The flag and the cached callback
 * are cleared once the lifecycle is seen inactive.
 */
package com.dralatec.traceback.tracking;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class FrameLoop {
    /**
     * Guarded by locking the list itself, both in startFrameLoop and in each loop step.
     */
    ArrayList<FrameListener> listeners = new ArrayList<>();
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first start and cleared only when a step finds the lifecycle inactive; guarded by
     * this instance's monitor.
     */
    boolean scheduled;
    Choreographer.FrameCallback frameCallback;

    FrameLoop() {
        Clock.registerLocalEvent(ActivityProvider.getInstance().context, LocalEventConsts.EVENT_APP_TO_FOREGROUND, new LocalEvent() {
            @Override
            public void onEvent(JSONObject jsonObject, Object... args) {
                FrameLoop.this.startFrameLoop();
            }
        });
    }


    /**
     * Static, so stop() affects every FrameLoop; read under the FrameLoop.class lock to match the
     * static synchronized stop().
     */
    static boolean stopped;

    public static synchronized void stop() {
        stopped = true;
    }

    final void startFrameLoop() {
        synchronized (this.listeners) {
            // With no listeners there is nothing to notify, so no loop is started and scheduled
            // stays false.
            if (this.listeners.isEmpty()) {
                return;
            }
        }
        synchronized (this) {
            if (this.scheduled) {
                return;
            }
            this.scheduled = true;
        }
        this.handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (FrameLoop.this.listeners) {
                    Iterator it = FrameLoop.this.listeners.iterator();
                    while (it.hasNext()) {
                        ((FrameListener) it.next()).onFrameChanged();
                    }
                }
                synchronized (FrameLoop.this) {
                    if (ActivityProvider.getInstance().lifecycle.isActive()) {
                        synchronized (FrameLoop.class) {
                            // Returning here leaves scheduled true, so later startFrameLoop calls
                            // also return early and the loop stays down.
                            if (FrameLoop.stopped) {
                                return;
                            }
                        }
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (FrameLoop.this.frameCallback == null) {
                                // Captures this runnable so the frame callback reruns the same
                                // step each frame; the callback object is built once and reused.
                                final SafeRunnable loop = this;
                                // Runs the next loop step on every frame
                                FrameLoop.this.frameCallback = new Choreographer.FrameCallback() {
                                    @Override
                                    public void doFrame(long frameTimeNanos) {
                                        loop.run();
                                    }
                                };
                            }
                            Choreographer.getInstance().postFrameCallback(FrameLoop.this.frameCallback);
                        } else {
                            FrameLoop.this.handler.postDelayed(this, 50);
                        }
                    } else {
                        // Resetting both lets the next foreground event start a new loop with a
                        // freshly built callback.
                        FrameLoop.this.scheduled = false;
                        FrameLoop.this.frameCallback = null;
                    }
                }
            }
        });
    }
}
