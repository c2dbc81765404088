package com.galtalin.base.ads.internal.server.request;

import java.util.concurrent.Executor;

/**
 * Runs each ad server request on a thread of its own, off the main thread.
 */
public final class DefaultRequestExecutor implements Executor {

    @Override
    public void execute(Runnable request) {
        new Thread(request, "GaltaLinAdServerRequest").start();
    }
}
