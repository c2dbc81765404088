package com.dralatec.traceback;

/** Called on every frame while the frame loop runs. */
public interface FrameListener {
    void onFrameChanged();
}
