package com.dorrarix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A banner view of one size. getAd requests an ad; the creative is loaded into an AdWebView and,
 * once its page has finished, shown here and announced through onAdReady. A failed request
 * reaches onErrorCode with the HTTP status, or -1.
 */
public class BannerAdView extends FrameLayout {
	/** Time of the last click per size, for the click-rate rule. */
	static final HashMap<String, Long> lastClicks = new HashMap<String, Long>();

	final ArrayList<AdCallback> callbacks = new ArrayList<AdCallback>();
	private final String size;
	String placement;
	final AdItem item;
	final UrlState urlState = new UrlState();
	boolean clickPending = false;
	ArrayList<String> pendingKeys = null;
	private AdRequestBuilder requestBuilder = null;
	AdWebView loadingView = null;

	/**
	 * Gets the server's answers (a "type" in the data) and message 0 from the web view when its
	 * page has finished.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String type = msg.getData().getString("type");
			if (type == null) {
				if (BannerAdView.this.loadingView != null) {
					removeAllViews();
					addView(BannerAdView.this.loadingView);
					BannerAdView.this.loadingView = null;
					for (AdCallback callback : BannerAdView.this.callbacks) {
						if (callback != null) callback.onAdReady(BannerAdView.this);
					}
				}
			} else if (type.equals("success")) {
				try {
					BannerAdView.this.item.update(msg.getData().getString("response"));
					BannerAdView.this.loadingView = new AdWebView(getContext(), BannerAdView.this, null);
					BannerAdView.this.loadingView.loadAd(BannerAdView.this.item.html);
				} catch (Exception e) {
					fail(-1);
				}
			} else {
				fail(msg.getData().getInt("code", -1));
			}
		}
	};

	BannerAdView(Context context, String size) {
		super(context);
		this.size = size;
		this.placement = size;
		this.item = new AdItem(size, this.callbacks);
	}

	private void fail(int code) {
		for (AdCallback callback : this.callbacks) {
			if (callback != null) callback.onErrorCode(code);
		}
	}

	String getSize() {
		return this.size;
	}

	Handler getAdResponseHandler() {
		return this.handler;
	}

	/** Replaces the callbacks by this one; null leaves none. */
	public void setCallback(AdCallback callback) {
		this.callbacks.clear();
		this.callbacks.add(callback);
	}

	/** Requests an ad; each request from this view counts up the "o" parameter. */
	public void getAd() {
		if (this.requestBuilder == null) {
			this.requestBuilder = new AdRequestBuilder(this);
		}
		this.requestBuilder.startRequest("");
	}

	/** The text of a link being followed; a link that leaves the app sets it to "null". */
	static final class UrlState {
		String text = "null";
	}
}
