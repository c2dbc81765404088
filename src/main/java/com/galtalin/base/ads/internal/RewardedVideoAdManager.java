/*
 * Drives one rewarded video ad from server answer to playback. onServerResponse checks that the
 * answer is a rewarded-video config with at least one network, builds an adapter from those
 * networks and tells it to load. The adapter reports back through the callbacks here, which update
 * the loading, ready and showing flags and post the matching listener call to the main looper.
 * show() reads those flags before asking the adapter to play, and destroy() cancels the request,
 * empties the ad view and invalidates the adapter. eventTracker must be assigned before any server
 * callback, show() or onAdOpened arrives, since those paths use it without a null check.
 */
package com.galtalin.base.ads.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.XmRewardItem;
import com.galtalin.base.ads.XmRewardedVideoAd;
import com.galtalin.base.ads.XmRewardedVideoAdListener;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.server.request.AdServerRequester;
import com.galtalin.base.ads.internal.server.request.DefaultRequestExecutor;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;
import com.galtalin.base.ads.internal.server.response.AdServerResponse;
import com.galtalin.base.ads.internal.rwdvideo.RewardedVideoAdapter;
import com.galtalin.base.ads.internal.rwdvideo.RewardedVideoAdapterFactory;
import com.galtalin.base.ads.internal.sdkinfo.AdRequestData;
import com.galtalin.base.ads.internal.sdkinfo.AdServerConfig;
import com.galtalin.base.ads.internal.utils.AdLogger;
import com.galtalin.base.ads.internal.utils.WatermarkOverlay;

import java.util.List;

/**
 * Listens to both the server requester and the adapter, so the server answer and every adapter
 * event arrive through methods of this one object.
 */
public class RewardedVideoAdManager extends BaseAdManager implements AdServerRequester.AdServerResponseListener, RewardedVideoAdapter.RewardedVideoAdapterListener {

    private final String logTag = RewardedVideoAdManager.class.getSimpleName();
    /**
     * Bound to the main looper, so every listener call and the watermark work run on the UI thread
     * whatever thread the server or adapter calls back on.
     */
    private Handler mainHandler;

    /**
     * Listener calls are sent only while both this listener and rewardedVideoAd are non-null;
     * destroy() nulls rewardedVideoAd, which silences every later callback.
     */
    public XmRewardedVideoAdListener listener;
    public XmRewardedVideoAd rewardedVideoAd;
    public AdRequestData requestData;
    public XmAdSize adSize;
    public AdServerRequester serverRequester;
    public XmAdSettings adSettings;
    public LoadTimeTracker eventTracker;

    public Context context;
    /**
     * Replaced on each accepted server answer; the adapter held before is invalidated first.
     */
    protected RewardedVideoAdapter adapter;
    /**
     * ready becomes true only in onAdLoaded and is cleared by a failed load, close, expiry or
     * destroy; show() goes on to the adapter only when ready is true and loading and showing are
     * both false.
     */
    public boolean loading = false;
    public boolean ready = false;
    public boolean showing = false;

    /**
     * Creates the main-thread handler and a server requester with the default executor; listener,
     * adSettings, requestData and eventTracker stay null for the caller to assign.
     */
    public RewardedVideoAdManager(Context context, XmRewardedVideoAd rewardedVideoAd) {
        super(context);
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        serverRequester = new AdServerRequester(new DefaultRequestExecutor());
        this.rewardedVideoAd = rewardedVideoAd;
    }

    /**
     * True only when the config exists and has both a size and a type; the type's value is not
     * checked, so a config of any format passes.
     */
    public static boolean isConfigValid(AdServerConfig config) {
        if (config != null && config.adSize != null && config.adType != null) {
            return true;
        }
        return false;
    }

    @Override
    public final void onServerResponse(AdServerResponse response) {
        // Marked before any check, so the elapsed time is recorded even when the answer is then
        // rejected.
        this.eventTracker.mark("GaltaLin Server Response + Response parse Time (Success)");

        // A null response is treated the same as an empty response
        if (response == null) {
            this.onAdFailedToLoad("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
            return;
        }

        // A missing serverConfig gives a null type, which fails this comparison, so an answer
        // without config and an answer for another format both end as SERVER_NO_DATA.
        AdFormat adType = response.serverConfig != null ? response.serverConfig.adType : null;
        if (adType != AdFormat.REWARDED_VIDEO) {
            this.onAdFailedToLoad("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
            return;
        }

        // If the server sends no size, the previous adSize is kept.
        if (response.serverConfig != null && response.serverConfig.adSize != null) {
            this.adSize = response.serverConfig.adSize;
        }

        List<AdNetworkData> networks = response.getAdNetworks();
        // A null or empty network list fails the load even though the type matched.
        if (networks == null || networks.size() == 0) {
            this.onAdFailedToLoad("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
            return;
        }
        AdConfig adConfig = response.adConfig;

        // Invalidated before the reference is overwritten, because after the next line it can no
        // longer be reached from this manager.
        if (adapter != null) {
            adapter.invalidate();
        }

        AdLogger.log("Loading custom event rewarded video adapter.");
        // The factory is given this manager as listener, so the load result comes back through
        // onAdLoaded or onAdFailedToLoad below.
        adapter = RewardedVideoAdapterFactory.create(context, networks, adConfig, adSettings, this);
        eventTracker.mark("Custom Event Rewarded Video Adapter Creation Time");
        adapter.loadVideo();
    }

    @Override
    public final void onServerError(XmErrorCode errorCode) {
        // The message, with the error code's text appended, and the same code go to
        // onAdFailedToLoad, which also clears ready and showing.
        this.loading = false;
        this.eventTracker.mark("GaltaLin Server Response + Response parse Time (Failed)");
        this.onAdFailedToLoad("GaltaLin Server Response Failed - " + errorCode.toString(), errorCode);
    }

    /**
     * Checks run in this order: an ad already showing or still loading is refused with AD_SHOWING
     * or AD_LOADING through onAdFailedToPlay, while a not-ready ad is only logged and the listener
     * hears nothing. Returns true only when the adapter's state is SHOWING right after showVideo
     * returns; otherwise false even though showVideo was called.
     */
    public final boolean show() {
        if (showing) {
            onAdFailedToPlay("Ad already showing up.Please wait..", XmErrorCode.AD_SHOWING);
            return false;
        }

        if (loading) {
            onAdFailedToPlay("Ad loading in progress.Please wait..", XmErrorCode.AD_LOADING);
            return false;
        }

        if (!ready) {
            AdLogger.warn("Ad is not ready. Please load ad before show.");
            return false;
        }

        boolean ret = false;
        if (this.adapter != null) {
            eventTracker.mark("Rewarded Video ad show begin");
            this.adapter.showVideo();

            if (this.adapter.state == RewardedVideoAdapter.AdState.SHOWING) {
                ret = true;
            }
        } else {
            AdLogger.warn("RewardedVideoAdManager :: Show CustomEventRewardedVideoAdapter is null");
        }
        return ret;
    }

    /**
     * Fresh settings with testing turned off.
     */
    public static XmAdSettings createDefaultSettings() {
        XmAdSettings adSettings = new XmAdSettings();
        adSettings.setTesting(false);
        return adSettings;
    }

    /*
    ========================================================================================================
    Event listeners(callbacks)
    ========================================================================================================
     */

    @Override
    public final void onAdLoaded(final String adId) {
        // Flags are set before the post, so a show() issued from the listener's onRwdVideoLoaded
        // already sees ready as true.
        ready = true;
        loading = false;
        showing = false;

        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoLoaded(adId);
                }
            });
        }
    }

    @Override
    public final void onAdFailedToLoad(final String adId, final XmErrorCode errorCode) {
        // The server paths in this class pass a readable message in the adId slot; it reaches the
        // listener unchanged.
        ready = false;
        loading = false;
        showing = false;

        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoFailedToLoad(adId, errorCode);
                }
            });
        }
    }

    @Override
    public final void onAdOpened(final String adId) {
        // Setting showing makes further show() calls fail with AD_SHOWING until onAdClosed or
        // onAdExpiring clears it; the tracker then reports its marks under the rewarded-video
        // format.
        showing = true;
        eventTracker.mark("GaltaLin Server Rewarded Video view shown.");
        eventTracker.report(AdFormat.REWARDED_VIDEO);

        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoOpened(adId);
                }
            });
        }
    }

    @Override
    public final void onAdStartedPlaying(final String adId) {
        // Started, failed-to-play, clicked, completed and left-application events only forward to
        // the listener and leave the three flags as they are.
        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoStartedPlaying(adId);
                }
            });
        }
    }

    @Override
    public final void onAdFailedToPlay(final String adId, final XmErrorCode errorCode) {
        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoFailedToPlay(adId, errorCode);
                }
            });
        }
    }

    @Override
    public final void onAdClicked(final String adId) {
        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoClicked(adId);
                }
            });
        }
    }

    @Override
    public final void onAdCompleted(final String adId, final XmRewardItem rewardItem) {
        // The reward item from the adapter is handed to the listener as received.
        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoComplete(adId, rewardItem);
                }
            });
        }
    }

    @Override
    public final void onAdClosed(final String adId) {
        // All flags are cleared, so another load must succeed before show() will play again.
        loading = false;
        ready = false;
        showing = false;

        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoClosed(adId);
                }
            });
        }
    }

    @Override
    public final void onAdLeftApplication(final String adId) {
        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoLeftApplication(adId);
                }
            });
        }
    }

    @Override
    public final void onAdResumed(final FrameLayout layout, final String color) {

        // Only rewardedVideoAd has to be set here, not listener, since this draws a watermark on
        // the given layout instead of notifying the app.
        if (rewardedVideoAd != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AdLogger.log("Rewarded Video - overlayAdWithWaterMark" + color);
                    // Color.parseColor throws IllegalArgumentException for text it cannot parse;
                    // the catch turns that, or a failure in addWatermark, into a warning, so an
                    // unparsable color skips the watermark instead of ending the UI thread.
                    try {
                        WatermarkOverlay wOverlay = new WatermarkOverlay();
                        wOverlay.addWatermark(context, layout, Color.parseColor(color));
                    } catch (Exception e) {
                        AdLogger.warn("Rewarded Video - overlayAdWithWaterMark exception :: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public final void onAdExpiring(final String adId) {
        // Expiry clears the flags the same way a close does, so the expired ad cannot be shown.
        loading = false;
        ready = false;
        showing = false;

        if (rewardedVideoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRwdVideoExpiring(adId);
                }
            });
        }
    }

    /**
     * Each step checks for null and then nulls its field, so a second destroy() does nothing
     * beyond clearing the flags again.
     */
    public final void destroy() {
        this.loading = false;
        this.ready = false;
        this.showing = false;

        if (this.serverRequester != null) {
            this.serverRequester.cancel();
            this.serverRequester = null;
        }

        // With rewardedVideoAd null, any callback that still arrives changes flags but posts
        // nothing to the listener.
        if (this.rewardedVideoAd != null) {
            this.rewardedVideoAd.removeAllViews();
            this.rewardedVideoAd = null;
        }


        if (this.adapter != null) {
            ready = false;
            loading = false;
            showing = false;

            if (this.adapter != null) {
                // A throwing invalidate is only logged, so the adapter reference is still cleared
                // below.
                try {
                    this.adapter.invalidate();
                } catch (Exception e) {
                    AdLogger.error("Error invalidating adapter", e);
                }
            }
            this.adapter = null;
        }
    }
}
