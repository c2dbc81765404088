/*
 * Handles navigation and page events for an ad WebView. Below Honeycomb it injects the view's
 * script as each page starts. The first non-blank page finish signals the banner handler, tracker
 * listeners and callback. Requests are sorted by scheme: jsdebug is logged, mobclix messages are
 * fetched on a thread and passed decoded to banner callbacks, and tel, mailto, sms and market
 * links open an external activity. Other links load in place or open externally. Once the page has
 * finished, a navigation counts as a click only if injectJs, clickRequired and the per-size click
 * limit allow it.
 */
package com.dorrarix.android.sdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

public class AdWebViewClient extends WebViewClient {
	protected AdWebView adView;

	AdWebViewClient (AdWebView view) {
		adView = view;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (!url.contains("javascript:")) {
			// Script injection here applies only below Honeycomb and when injectJs is set; the
			// check above skips javascript: URLs, including the injection URL itself.
			if (Integer.parseInt(Build.VERSION.SDK) < android.os.Build.VERSION_CODES.HONEYCOMB && adView.injectJs) {
				adView.loadUrl("javascript:"+adView.getScript());
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = false;
		// Blank loads go to the WebView with no click accounting.
		if (url.equals("about:blank")) {
			return false;
		}
		try {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			// A URL without a scheme gives a null scheme, so this throws and the outer catch
			// returns false.
			if (scheme.equals("jsdebug")) {
				try { 
					// With nothing after the marker, indexing [1] throws and is ignored, but the
					// URL is still consumed.
					Log.v("jsdebug", url.split("jsdebug://")[1]);
				} catch(Exception e) {}
				return true;
			}
			// Before the page finishes, loads skip click accounting; afterwards, a disabled
			// injectJs blocks every navigation.
			if (adView.pageFinished) {
				if (!adView.injectJs) {
					return true;
				}
				if (!adView.clicked) {
					if (adView.bannerView != null) {
						if (!adView.bannerView.item.settings.clickRequired) {
							return true;
						}
						AdRequestInfo.refreshClickState();
						if (!AdRequestInfo.canClick(adView.bannerView.item.getSize())) {
							return true;
						}
						adView.bannerView.clickPending = true;
						adView.onClick(adView);
						// The timestamp is stored per ad size only after onClick has run.
						BannerAdView.lastClicks.put(adView.bannerView.item.getSize(), System.currentTimeMillis());
					}
				}
			}
			// The marker may be raw or URL-encoded; a URL ending in the marker splits to one
			// element and is handled as an ordinary link.
			String[] mobclixSplit = url.split("mobclix://");
			if (mobclixSplit.length <= 1) {
				mobclixSplit = url.split("mobclix%3A%2F%2F");
				if (mobclixSplit.length <= 1) {
					if (scheme.equals("tel") || scheme.equals("mailto")) {
						if (adView.bannerView != null) {
							adView.bannerView.urlState.text = "null";
						}
						if (adView.interceptor.listener != null) {
							adView.interceptor.listener.handled = true;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						adView.getContext().startActivity(intent);
						return true;

					}
					/* Rebuild the sms uri with "://" so its "body" query parameter can be read. */
					else if (scheme.equals("sms")) {
						if (adView.bannerView != null) {
							adView.bannerView.urlState.text = "null";
						}
						if (adView.interceptor.listener != null) {
							adView.interceptor.listener.handled = true;
						}						
						String[] smsparts = url.split(":");
						String newUrl = smsparts[0]+"://";					        
					        for (int i = 1; i < smsparts.length; i++) {
					        		newUrl += smsparts[i];
					        }
					        String body = Uri.parse(newUrl).getQueryParameter("body");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.split("\\?")[0]));
						intent.putExtra("sms_body", body);
						adView.getContext().startActivity(intent);
						return true;
					}
					try {
						// A null host throws here; the exception is swallowed and the link falls
						// through to the general handling.
						if (uri.getHost().equals("market.android.com") || scheme.equals("market")) {
							if (adView.interceptor.listener != null) {
								adView.interceptor.listener.handled = true;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							adView.getContext().startActivity(intent);
							if (adView.bannerView != null) {
								adView.bannerView.urlState.text = "null";
							}
							return true;
						}
					}catch(Exception e) {}
					String shouldOpenInNewWindow = uri.getQueryParameter("shouldOpenInNewWindow");
					if (shouldOpenInNewWindow == null) {
						shouldOpenInNewWindow = "";
					} else {
						shouldOpenInNewWindow = shouldOpenInNewWindow.toLowerCase();
					}
					// With a listener and no parameter the link loads in place; "no" loads in
					// place even without a listener; "yes" always opens externally.
					if ((adView.interceptor.listener != null || shouldOpenInNewWindow.equals("no")) && !shouldOpenInNewWindow.equals("yes")) {
						adView.loadUrl(url);
					} else {
						if (adView.interceptor.listener != null) {
							adView.interceptor.listener.handled = true;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						adView.getContext().startActivity(intent);
						if (adView.bannerView != null) {
							adView.bannerView.urlState.text = "null";
						}
					}
					return true;
				}
			}
			String fragment = mobclixSplit[1];
			// The fetcher gets the whole URL, while callbacks get only the decoded text after the
			// marker; a decode failure returns false after the fetch has started.
			new Thread(new AdRequestInfo.UrlFetcher(url, new AdRequestInfo.FetchCallback())).start();
			if (adView.bannerView != null) {
				for (AdCallback callback : adView.bannerView.item.callbacks) {
					if (callback != null) {
						callback.onMessage(URLDecoder.decode(fragment));
					}
				}
			}
			ret = true;
		} catch (Exception e) { 
			ret = false;
		}
		return ret;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (url.equals("about:blank")) {
			return;
		}
		// Pending cookies are synced before any listener runs.
		CookieSyncManager.getInstance().sync();
		if (!adView.pageFinished) {
			if (adView.bannerView != null) {
				adView.bannerView.handler.sendEmptyMessage(0);
			}
			if (adView.tracker != null) {
				AdTracker tracker = adView.tracker;
				tracker.loaded = true;
				tracker.adView = adView;
				for (AdTrackerListener listener : tracker.listeners) {
					if (listener != null) {
						listener.onLoaded();
					}
				}
				// An action requested before load runs now that the page is ready.
				if (tracker.pendingAction) {
					tracker.performAction();
				}
			}
			if (adView.callback != null) {
				adView.loadUrl("javascript:function mAdViewObjectGetMetaContents(name) {name = name.toLowerCase();var m = document.getElementsByTagName('meta');for (var i in m) {if (m[i].name != null && m[i].name.toLowerCase() == name) {return m[i].content;}}return null;}");
				adView.callback.onDismiss();
			}
			// Set last so this block runs only once per view.
			adView.pageFinished = true;
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
