/*
 * Bridges AdServerRequest, which runs on the executor, to listeners on the main thread. request
 * and init both go through send, which sets the request's callback and queues it; the callback
 * sorts the answer into parsed JSON, an empty result or an error code, and deliver posts that to
 * the main looper. cancelled is volatile since cancel may be called on any thread while delivery
 * reads it on the main thread; it is checked only at delivery, so a queued request still runs but
 * its answer is dropped.
 */
package com.galtalin.base.ads.internal.server.request;

import android.os.Handler;
import android.os.Looper;

import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.internal.server.init.SdkInitListener;
import com.galtalin.base.ads.internal.server.init.SdkInitResponse;
import com.galtalin.base.ads.internal.server.response.AdServerResponse;
import com.galtalin.base.ads.internal.utils.AdLogger;

import org.json.JSONObject;

import java.util.concurrent.Executor;

/**
 * Sends requests to the ad server on its executor and hands each answer to the listener on the
 * main thread: an error status gives SERVER_ERROR, an unreachable server NETWORK_ERROR, a body
 * that is not JSON INVALID_DATA, and an empty body a null response. After cancel() nothing more
 * is handed on.
 */
public final class AdServerRequester {

    public interface AdServerResponseListener {
        void onServerResponse(AdServerResponse response);

        void onServerError(XmErrorCode errorCode);
    }

    private interface Outcome {
        void onSuccess(JSONObject answer);

        void onError(XmErrorCode errorCode);
    }

    public final Executor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public AdServerRequester(DefaultRequestExecutor executor) {
        this.executor = executor;
    }

    /**
     * A non-null answer is parsed into an AdServerResponse on the main thread; an empty body
     * reaches the listener as null.
     */
    public void request(AdServerRequest request, final AdServerResponseListener listener) {
        send(request, new Outcome() {
            @Override
            public void onSuccess(JSONObject answer) {
                listener.onServerResponse(answer != null ? AdServerResponse.fromJson(answer) : null);
            }

            @Override
            public void onError(XmErrorCode errorCode) {
                listener.onServerError(errorCode);
            }
        });
    }

    /**
     * The init request posts to "/init" with only the app fields set in its body.
     */
    public void init(String appContext, String packageId, final SdkInitListener listener) {
        AdServerRequest request = new AdServerRequest("/init", appContext, packageId);
        send(request, new Outcome() {
            @Override
            public void onSuccess(JSONObject answer) {
                listener.onSuccess(answer != null ? SdkInitResponse.fromJson(answer) : null);
            }

            @Override
            public void onError(XmErrorCode errorCode) {
                listener.onFailure(errorCode);
            }
        });
    }

    /**
     * There is no reset, so a cancelled requester stays silent for every later request too.
     */
    public void cancel() {
        cancelled = true;
    }

    private void send(AdServerRequest request, final Outcome outcome) {
        request.callback = new AdServerRequest.Callback() {
            @Override
            public void onAnswer(int status, String body) {
                // Any status of 300 or more, e.g. 404 or 500, gives SERVER_ERROR; the body is only
                // logged.
                if (status >= 300) {
                    AdLogger.warn("Ad server answered " + status + " :: " + body);
                    deliver(outcome, null, XmErrorCode.SERVER_ERROR);
                } else if (body == null || body.trim().isEmpty()) {
                    deliver(outcome, null, null);
                } else {
                    try {
                        // Parsing runs on the executor thread, so the main thread gets a ready
                        // JSONObject.
                        deliver(outcome, new JSONObject(body), null);
                    } catch (Exception e) {
                        AdLogger.warn("Ad server answer is not JSON :: " + e.getMessage());
                        deliver(outcome, null, XmErrorCode.INVALID_DATA);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // run catches every exception, including a failure to build the JSON body, so all
                // of them map to NETWORK_ERROR.
                deliver(outcome, null, XmErrorCode.NETWORK_ERROR);
            }
        };
        executor.execute(request);
    }

    private void deliver(final Outcome outcome, final JSONObject answer, final XmErrorCode errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs, so an answer posted just before cancel is
                // dropped as well.
                if (cancelled) {
                    return;
                }
                // A null errorCode means success, with answer null for an empty body.
                if (errorCode != null) {
                    outcome.onError(errorCode);
                } else {
                    outcome.onSuccess(answer);
                }
            }
        });
    }
}
