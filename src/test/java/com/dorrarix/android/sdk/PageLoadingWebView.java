package com.dorrarix.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Plays the web view's part: a creative loaded with a base URL finishes its page on the main looper. */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {
	@RealObject private WebView web;

	@Implementation
	@Override
	protected void loadDataWithBaseURL(final String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(web, baseUrl));
	}
}
