package com.dralatec.traceback;

/**
 * A task whose failure is logged instead of reaching the thread it runs on, so the SDK never takes
 * the host app down.
 */
public abstract class SafeRunnable implements Runnable {
    public abstract void safeRun() throws Exception;

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            LogUtils.LogError("Traceback", "task failed: " + t, t);
        }
    }
}
