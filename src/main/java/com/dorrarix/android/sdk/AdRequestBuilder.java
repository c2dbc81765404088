/*
 * Builds the ad server request URL from device, app, user and view state, and runs the request on
 * a background thread. Each instance serves either a banner view or a fullscreen tracker, holds it
 * only through a weak reference, and posts results through that owner's handler. startRequest
 * spawns a RequestWorker that calls buildRequestUrl and then the inherited worker run.
 * cancelRequest interrupts that thread and drops it. buildRequestUrl appends parameters in a fixed
 * order, wraps them in named logger sections, and returns an empty string if either of its try
 * blocks fails.
 */
package com.dorrarix.android.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public final class AdRequestBuilder {
	/**
	 * Set only by the banner constructor. It is null for fullscreen requests, which use
	 * fullscreenRef instead.
	 */
	WeakReference<BannerAdView> adViewRef = null;
	private WeakReference<AdTracker> fullscreenRef = null;
	/**
	 * Comes from the owner. Failure bundles from the worker are posted here.
	 */
	Handler handler = null;
	/**
	 * Sent as the o parameter and bumped after each build, so successive requests from one builder
	 * send 0, 1, 2 and so on.
	 */
	private int requestOrdinal;
	/**
	 * Holds the banner size string, or the literal "fullscreen", which switches keyword building
	 * to the tracker's items.
	 */
	private String adSize = null;
	private String placement = null;
	/**
	 * These are optional targeting overrides. A null or empty value leaves its parameter out of
	 * the URL.
	 */
	String creativeId = null;
	String advertiserId = null;
	String adUrl = null;
	String adSource = null;
	String ipAddress = null;
	boolean testMode = false;
	boolean adPolicy = false;
    /**
     * Holds the most recent worker thread. Starting and cancelling both lock on this instance.
     */
    public Thread requestThread;
    private DebugLogger logger;
	
    /**
     * Size, placement and handler are captured now, while the view itself is kept only weakly.
     */
    AdRequestBuilder(BannerAdView adView) {
    	this.adSize = adView.getSize();
    	this.requestOrdinal = 0;
    	this.placement = adView.placement;
    	try {
    		this.logger = DebugLogger.getInstance();
    	} catch (Exception e) {
    		
    	}
    	this.handler = adView.getAdResponseHandler();
    	this.adViewRef = new WeakReference<BannerAdView>(adView);
    }
    
    /**
     * Fullscreen variant, with the size fixed to "fullscreen".
     */
    AdRequestBuilder(AdTracker tracker) {
    	this.adSize = "fullscreen";
    	this.requestOrdinal = 0;
    	this.placement = tracker.placement;
    	try {
    		this.logger = DebugLogger.getInstance();
    	} catch (Exception e) {
    		
    	}
    	this.handler = tracker.handler;
    	this.fullscreenRef = new WeakReference<AdTracker>(tracker);
    }
    
    /**
     * Each call starts a new thread and replaces requestThread. An earlier thread is not
     * interrupted here.
     */
    final void startRequest(String query) {
    	synchronized (this) {
    		RequestWorker req = new RequestWorker(this, query);
    		this.requestThread = new Thread(req);
    		this.requestThread.start();
    	}
    }
    
    /**
     * Interrupting only signals the thread. The null check makes repeated cancels harmless.
     */
    final void cancelRequest() {
    	synchronized (this) {
    		if (this.requestThread != null) {
	    		this.requestThread.interrupt();
	    		this.requestThread = null;
    		}
    	}
    }
    
    /**
     * Fills in the inherited url field and then defers to the parent run with that URL in place.
     */
    private static final class RequestWorker extends AdRequestInfo.WorkerThread {

    	String query = "";
    	AdRequestBuilder owner = null;

		RequestWorker(AdRequestBuilder owner, String query) {
			// The url starts empty, and run sets the real value before super.run.
			super("", owner.handler);
			this.owner = owner;
			this.query = query;
		}
		
		@Override
		public final void run() {
			try {
				// The URL is built on the worker thread, so the display and device lookups run off
				// the caller's thread.
				this.url = this.owner.buildRequestUrl(this.query);
				if (this.owner.adViewRef != null) {
					if (this.owner.adViewRef.get().pendingKeys != null) {
						for (Object key : this.owner.adViewRef.get().pendingKeys) {
							this.owner.adViewRef.get();
						}
					}
				}
				super.run();
			} catch (Exception e) {
				Bundle bundle = new Bundle();
				bundle.putString("type", "failure");
				Message message = new Message();
				message.setData(bundle);
				this.owner.handler.sendMessage(message);
			}
		}
    }
    
    /**
     * Returns the full request URL, or "" when either try block fails. In that case the logger's
     * log is cancelled instead of recorded.
     */
    final String buildRequestUrl(String query) {
    	// startLog and openSection return updated debug text, which has to be passed into each
    	// later logger call.
    	String debugText = this.logger.startLog(this.placement);
    	debugText = this.logger.openSection(debugText, "build_request");
    	
    	// These -1 values are sent unchanged if the display metrics cannot be read.
    	int width = -1;
    	int height = -1;
    	float density = -1.0F;
    	
    	// Both are computed before the try blocks, and each returns "" on any error.
    	String keywords = this.buildKeywords();
    	String queries = this.buildQueries();
    	
    	StringBuffer url = new StringBuffer();
    	AdRequestInfo info;
    	try {
	    	info = AdRequestInfo.getInstance();
	    	
	    	debugText = this.logger.openSection(debugText, "ad_feed_id_params");
	    	
	        
	        url.append(info.adServerUrl);
	        
	        url.append("?p=").append("android");
	        // Identification takes one branch: a creative id wins, then an advertiser id, and
	        // otherwise the app id with the size. adurl is added only when no creative id is set.
	        if (this.creativeId != null && !this.creativeId.equals("")) {
	        	url.append("&cr=").append(URLEncoder.encode(this.creativeId, "UTF-8"));
	        }
	        else {
		        if (this.advertiserId != null && !this.advertiserId.equals("")) {
			        url.append("&a=").append(URLEncoder.encode(this.advertiserId, "UTF-8"));
		        }
		        else {
		        	url.append("&i=").append(URLEncoder.encode(info.getAppId(), "UTF-8"));
		        	url.append("&s=").append(URLEncoder.encode(this.adSize, "UTF-8"));
		        }
		        if (this.adUrl != null && !this.adUrl.equals("")) {
		        	url.append("&adurl=").append(URLEncoder.encode(this.adUrl, "UTF-8"));
		        }
	        }
	        url.append("&rt=").append(URLEncoder.encode(info.getRuntimeType(), "UTF-8"));
	        url.append("&rtv=").append(URLEncoder.encode(info.getRuntimeVersion(), "UTF-8"));
	        
	        debugText = this.logger.closeSection(debugText);
	        
	        debugText = this.logger.openSection(debugText, "software_env");
	        
	        url.append("&av=").append(URLEncoder.encode(info.getAppVersion(), "UTF-8"));
	        url.append("&v=").append(URLEncoder.encode(AdRequestInfo.getSdkVersion(), "UTF-8"));
	        url.append("&ct=").append(URLEncoder.encode(info.getConnectionType(), "UTF-8"));
	        
	        debugText = this.logger.closeSection(debugText);
	        
	        url.append("&ue=").append(URLEncoder.encode(info.getEncodedUserId(), "UTF-8"));
	        url.append("&andide=").append(URLEncoder.encode(info.getEncodedAndroidId(), "UTF-8"));
	        // A missing bundle id or device maker is sent as the text "null".
	        url.append("&bndl=").append(URLEncoder.encode(info.bundleId == null ? "null" : info.bundleId, "UTF-8"));
	        
	        debugText = this.logger.openSection(debugText, "hardware_env");
	        
	        url.append("&dm=").append(URLEncoder.encode(info.getDeviceModel(), "UTF-8"));
	        url.append("&hwdm=").append(URLEncoder.encode(info.getHardwareModel(), "UTF-8"));
	        url.append("&dvmkr=").append(URLEncoder.encode(info.deviceMaker == null ? "null" : info.deviceMaker, "UTF-8"));
	        url.append("&sv=").append(URLEncoder.encode(info.getSystemVersion(), "UTF-8"));
	        url.append("&ua=").append(URLEncoder.encode(info.getUserAgent(), "UTF-8"));

	        
	        // A rootState of -1 leaves jb out entirely.
	        boolean rootStateKnown = (info.rootState != -1 ? true : false);
	        if (rootStateKnown) {
		        if (info.isRooted())
		        	url.append("&jb=1");
		        else {
		        	url.append("&jb=0");
		        }
	        }
    	} catch (Exception e) {
    		// Two closes unwind the open inner section and build_request before the log is
    		// dropped.
    		debugText = this.logger.closeSection(debugText);
    		debugText = this.logger.closeSection(debugText);
    		
    		this.logger.cancelLog(this.placement);
    		return "";
    	}
    	// info is assigned by this point, because the first block returns if getInstance throws.
    	try {
		try {
			Display display = ((WindowManager)info.context.getSystemService("window")).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			density = metrics.density;
			width = metrics.widthPixels;
			height = metrics.heightPixels;
			// Converts pixels by density, e.g. 1080 px at density 2.75 becomes 392 after
			// truncation.
			width = (int)(width / density);
			height = (int)(height / density);
		} catch (Exception e) {
			
		}
		
		url.append("&sw=").append(URLEncoder.encode(Integer.toString(width), "UTF-8"));
		url.append("&sh=").append(URLEncoder.encode(Integer.toString(height), "UTF-8"));
		url.append("&sd=").append(URLEncoder.encode(Float.toString(density), "UTF-8"));
		
		// Closes hardware_env, which stayed open across both try blocks.
		debugText = this.logger.closeSection(debugText);
		debugText = this.logger.openSection(debugText, "ad_view_state_id_params");
        // Reading and bumping the ordinal under the lock keeps two builds on this instance from
        // sending the same o value.
        synchronized (this) {
        	url.append("&o=").append(this.requestOrdinal);
        	this.requestOrdinal++;
        }
        
        // ap=1 needs both the adPolicy flag and the format being enabled for this size. Every
        // other case sends ap=0.
        if (this.adPolicy) {
			AdRequestInfo.getInstance();
			if (AdRequestInfo.isFormatEnabled(this.adSize))
				url.append("&ap=1");
			else {
				url.append("&ap=0");
			}
        } else {
        	url.append("&ap=0");
        }
        if (this.adSource != null && !this.adSource.equals("")) {
        	// Uses the default-encoding overload, unlike the other parameters.
        	url.append("&as=").append(URLEncoder.encode(this.adSource));
        }
        if (this.testMode) {
        	url.append("&t=1");
        }
        
        debugText = this.logger.closeSection(debugText);
        debugText = this.logger.openSection(debugText, "geo_lo");
        
        // A latLong equal to the text "null" leaves ll out.
        if (!info.getLatLong().equals("null")) {
        	url.append("&ll=").append(URLEncoder.encode(info.getLatLong(), "UTF-8"));
        }
        url.append("&l=").append(URLEncoder.encode(info.getLocale(), "UTF-8"));
        
        debugText = this.logger.closeSection(debugText);
        
		// mcc, mnc and ip are left out when they are null or the text "null".
		if (info.getMcc() != null && !info.getMcc().equals("null")) {
			url.append("&mcc=").append(URLEncoder.encode(info.getMcc(), "UTF-8"));
		}
		if (info.getMnc() != null && !info.getMnc().equals("null")) {
			url.append("&mnc=").append(URLEncoder.encode(info.getMnc(), "UTF-8"));
		}
		if (this.ipAddress != null && !this.ipAddress.equals("null")) {
			url.append("&ip=").append(URLEncoder.encode(this.ipAddress, "UTF-8"));
		}
		// lt is always sent: 1 when limitAdTracking is set, otherwise 0.
		url.append("&lt=").append((info.limitAdTracking == true) ? "1" : "0");
		// keywords and queries already carry their own &k= and &q= prefixes.
		if (keywords != null && !keywords.equals("")) {
			url.append(keywords);
		}
		debugText = this.logger.closeSection(debugText);
		debugText = this.logger.openSection(debugText, "query");
		
		if (queries != null && !queries.equals("")) {
			url.append(queries);
		}
		debugText = this.logger.closeSection(debugText);
		// This has its own try block, so a failure here drops only fb and not the whole URL.
		if (info.getFbId() != null) {
			try {
				url.append("&fb=").append(URLEncoder.encode(info.getFbId(), "UTF-8"));
			} catch (Exception e) {
				
			}
		}
		
		debugText = this.logger.openSection(debugText, "additional_params");
		
		// The caller's query is appended raw, so it must already start with & and be encoded.
		if (query != null && !query.equals("")) {
			url.append(query);
		}
		
		// Each stored demographic key maps to a short parameter, e.g. dbd becomes d and drg
		// becomes re. Absent keys are skipped.
		if (UserDemographics.values != null) {
			if (UserDemographics.values.containsKey("dbd")) {
				String dbd = UserDemographics.values.get("dbd");
				url.append("&d=").append(URLEncoder.encode(dbd, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("dec")) {
				String dec = UserDemographics.values.get("dec");
				url.append("&e=").append(URLEncoder.encode(dec, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("den")) {
				String den = UserDemographics.values.get("den");
				url.append("&r=").append(URLEncoder.encode(den, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("dg")) {
				String dg = UserDemographics.values.get("dg");
				url.append("&g=").append(URLEncoder.encode(dg, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("ddg")) {
				String ddg = UserDemographics.values.get("ddg");
				url.append("&dg=").append(URLEncoder.encode(ddg, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("dic")) {
				String dic = UserDemographics.values.get("dic");
				url.append("&m=").append(URLEncoder.encode(dic, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("dms")) {
				String dms = UserDemographics.values.get("dms");
				url.append("&x=").append(URLEncoder.encode(dms, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("drl")) {
				String drl = UserDemographics.values.get("drl");
				url.append("&j=").append(URLEncoder.encode(drl, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("dac")) {
				String dac = UserDemographics.values.get("dac");
				url.append("&c=").append(URLEncoder.encode(dac, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("dci")) {
				String dci = UserDemographics.values.get("dci");
				url.append("&ci=").append(URLEncoder.encode(dci, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("dco")) {
				String dco = UserDemographics.values.get("dco");
				url.append("&co=").append(URLEncoder.encode(dco, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("ddc")) {
				String ddc = UserDemographics.values.get("ddc");
				url.append("&dc=").append(URLEncoder.encode(ddc, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("dpo")) {
				String dpo = UserDemographics.values.get("dpo");
				url.append("&z=").append(URLEncoder.encode(dpo, "UTF-8"));
			}
			
			if (UserDemographics.values.containsKey("drg")) {
				String drg = UserDemographics.values.get("drg");
				url.append("&re=").append(URLEncoder.encode(drg, "UTF-8"));
			}
		}
		
		// Closes additional_params and then build_request before the final URL is logged.
		debugText = this.logger.closeSection(debugText);
		debugText = this.logger.closeSection(debugText);
		
		this.logger.logValue(url.toString(), "request_url", this.placement);
		
		return url.toString();
    	} catch (Exception e) {
    		
    	}
		// Reached only if the second block threw.
		debugText = this.logger.closeSection(debugText);
		debugText = this.logger.closeSection(debugText);
		
		this.logger.cancelLog(this.placement);
		return "";
    }
    
    /**
     * Joins non-empty keywords behind a single &k= with an encoded comma, e.g. tags a and b give
     * &k=a%2Cb. Null entries and empty tags are skipped, and any error yields "".
     */
    private String buildKeywords() {
    	StringBuffer sb = new StringBuffer();
    	String s = "";
    	try
    	{
    		if (this.adSize.equals("fullscreen")) {
    	    	// Fullscreen builders read the tracker's items, and banner builders read the
    	    	// view's callback tags.
    	    	for(AdItem item : fullscreenRef.get().items) {
    	    		String key = null;
    	    		if (item != null)
    	    			key = item.getKeyword();
    	    		if (key == null) key = "";
    	    		if (key.equals("")) continue;
    	    		if (sb.length() == 0) {
    	    			sb.append("&k=").append(URLEncoder.encode(key, "UTF-8"));
    	    		} else {
    	    			sb.append("%2C").append(URLEncoder.encode(key, "UTF-8"));
    	    		}
    	    	}
    		} else {
    			for(AdCallback callback : adViewRef.get().callbacks) {
    	    		String key = null;
    	    		if (callback != null)
    	    			key = callback.getTag();
    	    		if (key == null) key = "";
    	    		if (key.equals("")) continue;
    	    		if (sb.length() == 0) {
    	    			sb.append("&k=").append(URLEncoder.encode(key, "UTF-8"));
    	    		} else {
    	    			sb.append("%2C").append(URLEncoder.encode(key, "UTF-8"));
    	    		}
    	    	}
    		}
    	}
    	catch (Exception e)
    	{
    		return s;
    	}
    	s = sb.toString();
        return s;
    }
    
    /**
     * Same shape as buildKeywords, but with an &q= prefix and an encoded plus sign as the
     * separator.
     */
    private String buildQueries() {
    	StringBuffer sb = new StringBuffer();
    	String s = "";
    	try
    	{
    		if (this.adSize.equals("fullscreen")) {
    	    	for(AdItem item : fullscreenRef.get().items) {
    	    		String key = null;
    	    		if (item != null)
    	    			key = null;
    	    		if (key == null) key = "";
    	    		if (key.equals("")) continue;
    	    		if (sb.length() == 0) {
    	    			sb.append("&q=").append(URLEncoder.encode(key, "UTF-8"));
    	    		} else {
    	    			sb.append("%2B").append(URLEncoder.encode(key, "UTF-8"));
    	    		}
    	    	}
    		} else {
    			for(AdCallback callback : adViewRef.get().callbacks) {
    	    		String key = null;
    	    		if (callback != null)
    	    			key = null;
    	    		if (key == null) key = "";
    	    		if (key.equals("")) continue;
    	    		if (sb.length() == 0) {
    	    			sb.append("&q=").append(URLEncoder.encode(key, "UTF-8"));
    	    		} else {
    	    			sb.append("%2B").append(URLEncoder.encode(key, "UTF-8"));
    	    		}
    	    	}
    		}
    	}
    	catch (Exception e)
    	{
    		return s;
    	}
    	s = sb.toString();
        return s;
    }
}
