/*
 * Fires one tracker URL as a GET on a new thread for each send, logging an error status or a
 * failed connection as a warning; the answer body is dropped.
 */
package com.galtalin.base.ads.internal.adserver.tracking;

import com.galtalin.base.ads.internal.utils.AdLogger;

import java.io.IOException;

/**
 * Fires one tracker URL on a background thread; the answer is not read further.
 */
public final class TrackingRequest {

    private final HttpTransport transport;

    public TrackingRequest(HttpTransport transport) {
        this.transport = transport;
    }

    public void send(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null jsonBody makes HttpTransport send a GET.
                    transport.execute(url, null);
                    // execute throws only when the connection fails, so an error status must be
                    // read from status here.
                    if (transport.status >= 400) {
                        AdLogger.warn("Tracker " + url + " answered " + transport.status);
                    }
                } catch (IOException e) {
                    AdLogger.warn("Tracker " + url + " failed: " + e);
                }
            }
        }).start();
    }
}
