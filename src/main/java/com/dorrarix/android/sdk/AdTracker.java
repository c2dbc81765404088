package com.dorrarix.android.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * A full-screen ad. A RequestTask requests it; once its creative's page has finished it is
 * loaded (onLoaded), show() puts it over the activity (onShown), and Back dismisses it
 * (onDismissed). A failed request reaches onErrorCode with the HTTP status, or -1.
 */
public final class AdTracker {
	/** Whether a full-screen ad is on screen. */
	public static boolean showing = false;

	public final String tag = "DorrarixFullScreen";
	private final Activity activity;
	String placement = "fullscreen";
	final ArrayList<AdItem> items = new ArrayList<AdItem>();
	final ArrayList<AdTrackerListener> listeners = new ArrayList<AdTrackerListener>();
	public boolean loaded = false;
	boolean pendingAction = false;
	AdWebView adView = null;
	private Dialog dialog = null;

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if ("success".equals(msg.getData().getString("type"))) {
				AdItem item = AdTracker.this.items.get(0);
				try {
					item.update(msg.getData().getString("response"));
					AdTracker.this.adView = new AdWebView(AdTracker.this.activity, null, AdTracker.this);
					AdTracker.this.adView.loadAd(item.html);
					return;
				} catch (Exception e) {
				}
			}
			for (AdTrackerListener listener : AdTracker.this.listeners) {
				if (listener != null) listener.onErrorCode(msg.getData().getInt("code", -1));
			}
		}
	};

	public final AdRequestBuilder requestBuilder;

	public AdTracker(Activity activity) {
		this.activity = activity;
		this.items.add(new AdItem("fullscreen", null));
		this.requestBuilder = new AdRequestBuilder(this);
	}

	/** Replaces the listeners by this one; null leaves none. */
	public void setListener(AdTrackerListener listener) {
		this.listeners.clear();
		this.listeners.add(listener);
		this.items.get(0).listener = listener;
	}

	/** Shows the ad, or shows it as soon as it has loaded. */
	public void show() {
		if (this.loaded) {
			performAction();
		} else {
			this.pendingAction = true;
		}
	}

	void performAction() {
		this.pendingAction = false;
		this.loaded = false;
		showing = true;
		this.dialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.dialog.setContentView(this.adView);
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				showing = false;
				for (AdTrackerListener listener : AdTracker.this.listeners) {
					if (listener != null) listener.onDismissed();
				}
			}
		});
		this.dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				for (AdTrackerListener listener : AdTracker.this.listeners) {
					if (listener != null) listener.onShown();
				}
			}
		});
		this.dialog.show();
	}

	/** Takes the ad off the screen, as Back does. */
	void dismiss() {
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
	}

	/** Requests the ad. */
	public final class RequestTask implements Runnable {
		@Override
		public void run() {
			AdTracker.this.requestBuilder.startRequest("");
		}
	}
}
