/*
 * Serves the ad view's script, UTF-8 encoded, for any request ending in "/mraid.js"; for all other
 * URLs it returns null and the WebView loads them itself.
 */
package com.dorrarix.android.sdk;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

public class MraidWebViewClient extends AdWebViewClient {
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        if (url.endsWith("/mraid.js")) {
            ByteArrayInputStream responseBody = new ByteArrayInputStream(adView.getScript().getBytes(Charset.forName("UTF-8")));
            response = new WebResourceResponse("text/javascript", "utf-8", responseBody);
        }
        return response;
    }

    /**
     * adView starts as null here, so it must be assigned before a matching request arrives.
     */
    protected MraidWebViewClient() {
        super(null);
    }
}
