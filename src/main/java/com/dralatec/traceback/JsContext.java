/*
 * Wraps one script in a hidden WebView that is built on the main thread. Calls to the script's
 * functions are posted to that same thread, and their results go to a JsCallback. The constructor
 * and callFunction share the webView field, which stays null until the posted setup has run.
 */
package com.dralatec.traceback;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dralatec.traceback.tracking.ActivityProvider;

import org.json.JSONObject;

/** Runs a script and calls its functions in Android's own web view, on the main thread. */
public final class JsContext {
    private final String script;
    private WebView webView;

    JsContext(final String script) {
        this.script = script;
        // The WebView must be created on the main thread. A callFunction made after construction
        // is posted to the same looper, so it runs after this setup.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                webView = new WebView(ActivityProvider.getInstance().context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /** Calls function(arg) in the script's context and hands its result to the callback. */
    public void callFunction(final JsCallback callback, final String function, final String arg) {
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                // The field is still null if the setup task failed, since SafeRunnable only logs
                // that failure.
                if (webView == null) {
                    callback.onError("no script context");
                    return;
                }
                // JSONObject.quote turns the argument into a JavaScript string literal with its
                // quotes and escapes, so an argument of a"b becomes f("a\"b").
                webView.evaluateJavascript(function + "(" + JSONObject.quote(arg) + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // WebView passes the result JSON-encoded, so a string result arrives in
                        // quotes and an undefined one arrives as "null".
                        callback.onResult(value);
                    }
                });
            }
        });
    }

    @Override
    public String toString() {
        return "JsContext(" + script.length() + " chars)";
    }
}
