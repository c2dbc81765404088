package com.dorrarix.android.sdk;

import android.content.Context;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

/**
 * The web view an ad's creative runs in, for a banner (bannerView) or a full-screen ad (tracker).
 * A creative that loads "mraid.js" gets a MraidWebViewClient, which serves getScript for it;
 * any other gets an AdWebViewClient.
 */
final class AdWebView extends WebView implements View.OnClickListener {
	/** Where the creative's mraid.close() goes. */
	static final String CLOSE_URL = "mobclix://close";
	/** The bridge given to MRAID creatives: open follows a link, close goes to CLOSE_URL. */
	static final String SCRIPT = "window.mraid=window.mraid||{getVersion:function(){return '2.0';},"
			+ "getState:function(){return 'default';},isViewable:function(){return true;},"
			+ "addEventListener:function(){},removeEventListener:function(){},"
			+ "open:function(u){window.location=u;},close:function(){window.location='" + CLOSE_URL + "';}};";

	final BannerAdView bannerView;
	final AdTracker tracker;
	AdCallback callback = null;
	boolean injectJs = true;
	boolean pageFinished = false;
	boolean clicked = false;
	final Interceptor interceptor = new Interceptor();

	AdWebView(Context context, BannerAdView bannerView, AdTracker tracker) {
		super(context);
		this.bannerView = bannerView;
		this.tracker = tracker;
		CookieSyncManager.createInstance(context);
		getSettings().setJavaScriptEnabled(true);
	}

	String getScript() {
		return SCRIPT;
	}

	void loadAd(String html) {
		AdWebViewClient client;
		if (html.contains("mraid.js")) {
			// The creative's close is no link: it dismisses a full-screen ad as Back does, and leaves a banner.
			client = new MraidWebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!CLOSE_URL.equals(url)) {
						return super.shouldOverrideUrlLoading(view, url);
					}
					if (tracker != null) {
						tracker.dismiss();
					}
					return true;
				}
			};
			client.adView = this;
		} else {
			client = new AdWebViewClient(this);
		}
		setWebViewClient(client);
		loadDataWithBaseURL(AdRequestInfo.getInstance() == null ? null : AdRequestInfo.getInstance().serverUrl, html, "text/html", "utf-8", null);
	}

	/** A click on the ad: later links pass freely, and the banner's callbacks hear onDismiss. */
	@Override
	public void onClick(View view) {
		this.clicked = true;
		if (this.bannerView != null) {
			for (AdCallback callback : this.bannerView.callbacks) {
				if (callback != null) callback.onDismiss();
			}
		}
	}

	/** Where a listener is set, links load in this view and it marks those that left the app. */
	static final class Interceptor {
		Listener listener = null;
	}

	static final class Listener {
		boolean handled = false;
	}
}
