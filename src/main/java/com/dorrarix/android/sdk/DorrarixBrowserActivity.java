package com.dorrarix.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The in-app browser: the page in the intent's data, under a header of fetched images. Extras:
 * "image" (a URL, shown as is), "scaled_image" (a URL, sized in dp from its pixels), "images"
 * (URLs, shown in a row once every fetch has answered) and "trackers" (URLs only requested).
 */
public final class DorrarixBrowserActivity extends Activity {
	ContentHolder holder;
	private int pending = 0;
	LinearLayout row;

	/** Message 0: one fetch has answered. */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && --DorrarixBrowserActivity.this.pending == 0) {
				for (Bitmap bitmap : DorrarixBrowserActivity.this.holder.bitmaps) {
					ImageView view = new ImageView(DorrarixBrowserActivity.this);
					view.setImageBitmap(bitmap);
					DorrarixBrowserActivity.this.row.addView(view);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		this.holder = new ContentHolder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(this.holder.imageView);
		layout.addView(this.holder.scaledImageView);
		this.row = new LinearLayout(this);
		layout.addView(this.row);
		WebView page = new WebView(this);
		layout.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(layout);
		if (intent.getData() != null) {
			page.loadUrl(intent.getData().toString());
		}
		fetch(intent.getStringExtra("image"), new ImageViewCallback(this.holder));
		fetch(intent.getStringExtra("scaled_image"), new ScaledImageViewCallback(this.holder));
		String[] images = intent.getStringArrayExtra("images");
		for (int i = 0; images != null && i < images.length; i++) {
			fetch(images[i], new BitmapListCallback(this.holder));
		}
		String[] trackers = intent.getStringArrayExtra("trackers");
		for (int i = 0; trackers != null && i < trackers.length; i++) {
			fetch(trackers[i], new SignalCallback(this.holder));
		}
	}

	private void fetch(String url, AdRequestInfo.FetchCallback callback) {
		if (url != null) {
			this.pending++;
			new Thread(new AdRequestInfo.UrlFetcher(url, callback)).start();
		}
	}

	/** Pixels for a length in dp. */
	int dp(int value) {
		return (int)(value * getResources().getDisplayMetrics().density + 0.5f);
	}

	static final class ContentHolder {
		final DorrarixBrowserActivity activity;
		final ImageView imageView;
		final ImageView scaledImageView;
		final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

		ContentHolder(DorrarixBrowserActivity activity) {
			this.activity = activity;
			this.imageView = new ImageView(activity);
			this.scaledImageView = new ImageView(activity);
		}
	}
}
