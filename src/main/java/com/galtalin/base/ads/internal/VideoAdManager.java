/*
 * Drives one plain video ad from server answer to playback. onServerResponse accepts only a VIDEO
 * config that lists at least one network, builds an adapter from those networks and asks it to
 * load. Adapter events return through the callbacks here, which update the loading, ready and
 * showing flags and post the matching listener call to the main looper. show() consults the flags
 * before asking the adapter to play, and destroy() cancels the request, empties the ad view and
 * invalidates the adapter. eventTracker has to be assigned before any server callback, show() or
 * onAdOpened, as those paths call it without a null check.
 */
package com.galtalin.base.ads.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.XmVideoAd;
import com.galtalin.base.ads.XmVideoAdListener;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.server.request.AdServerRequester;
import com.galtalin.base.ads.internal.server.request.DefaultRequestExecutor;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;
import com.galtalin.base.ads.internal.server.response.AdServerResponse;
import com.galtalin.base.ads.internal.sdkinfo.AdRequestData;
import com.galtalin.base.ads.internal.sdkinfo.AdServerConfig;
import com.galtalin.base.ads.internal.utils.AdLogger;
import com.galtalin.base.ads.internal.utils.WatermarkOverlay;
import com.galtalin.base.ads.internal.video.VideoAdapter;
import com.galtalin.base.ads.internal.video.VideoAdapterFactory;

import java.util.List;

/**
 * Serves as listener for both the server requester and the video adapter, so the whole
 * load-and-play sequence reports back into this object.
 */
public class VideoAdManager extends BaseAdManager implements AdServerRequester.AdServerResponseListener, VideoAdapter.VideoAdapterListener {

    private final String logTag = VideoAdManager.class.getSimpleName();
    /**
     * Handler on the main looper; every listener call and the watermark drawing are posted through
     * it, so they run on the UI thread.
     */
    private Handler mainHandler;

    /**
     * The listener is called only while both it and videoAd are non-null; destroy() nulls videoAd,
     * so callbacks after that reach nobody.
     */
    public XmVideoAdListener listener;
    public XmVideoAd videoAd;
    public AdRequestData requestData;
    public XmAdSize adSize;
    public AdServerRequester serverRequester;
    public XmAdSettings adSettings;
    public LoadTimeTracker eventTracker;

    public Context context;
    /**
     * A new adapter is created for each accepted server answer, after the old one is invalidated.
     */
    protected VideoAdapter adapter;
    /**
     * ready turns true only in onAdLoaded and turns false on failed load, close, expiry or
     * destroy; show() reaches the adapter only when ready is true and the other two are false.
     */
    public boolean loading = false;
    public boolean ready = false;
    public boolean showing = false;

    /**
     * Sets up the main-thread handler and a requester with the default executor; listener,
     * adSettings, requestData and eventTracker are assigned later by the caller.
     */
    public VideoAdManager(Context context, XmVideoAd videoAd) {
        super(context);
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        serverRequester = new AdServerRequester(new DefaultRequestExecutor());
        this.videoAd = videoAd;
    }

    /**
     * Returns true only for a non-null config holding both a size and a type, without checking
     * which type.
     */
    public static boolean isConfigValid(AdServerConfig config) {
        if (config != null && config.adSize != null && config.adType != null) {
            return true;
        }
        return false;
    }

    @Override
    public final void onServerResponse(AdServerResponse response) {
        // Recorded first, so timing is captured even for answers rejected below.
        this.eventTracker.mark("GaltaLin Server Response + Response parse Time (Success)");

        // A null response is treated the same as an empty response
        if (response == null) {
            this.onAdFailedToLoad("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
            return;
        }

        // Null serverConfig yields a null type; that, or a REWARDED_VIDEO type, fails this
        // comparison and ends as SERVER_NO_DATA.
        AdFormat adType = response.serverConfig != null ? response.serverConfig.adType : null;
        if (adType != AdFormat.VIDEO) {
            this.onAdFailedToLoad("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
            return;
        }

        // Without a size in the answer, the adSize from an earlier answer stays.
        if (response.serverConfig != null && response.serverConfig.adSize != null) {
            this.adSize = response.serverConfig.adSize;
        }

        List<AdNetworkData> networks = response.getAdNetworks();
        // A matching type with a null or empty network list still fails with SERVER_NO_DATA.
        if (networks == null || networks.size() == 0) {
            this.onAdFailedToLoad("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
            return;
        }
        AdConfig adConfig = response.adConfig;

        // The old adapter is invalidated while it is still reachable, since the next assignment
        // drops the only reference this manager keeps.
        if (adapter != null) {
            adapter.invalidate();
        }

        AdLogger.log("Loading custom event video adapter.");
        // Passing this manager as listener routes the adapter's load result to onAdLoaded or
        // onAdFailedToLoad.
        adapter = VideoAdapterFactory.create(context, networks, adConfig, adSettings, this);
        eventTracker.mark("Custom Event Video Adapter Creation Time");
        adapter.loadVideo();
    }

    @Override
    public final void onServerError(XmErrorCode errorCode) {
        this.loading = false;
        this.eventTracker.mark("GaltaLin Server Response + Response parse Time (Failed)");
        // The code's text is appended to the message, and the code itself is passed on unchanged.
        this.onAdFailedToLoad("GaltaLin Server Response Failed - " + errorCode.toString(), errorCode);
    }

    /**
     * Order matters: showing is checked before loading, and both refusals go to the listener
     * through onAdFailedToPlay, while the not-ready case is only logged. The result is true only
     * if the adapter's state reads SHOWING right after showVideo; any other state returns false
     * although showVideo ran.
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
            eventTracker.mark("Video ad show begin");
            this.adapter.showVideo();

            if (this.adapter.state == VideoAdapter.AdState.SHOWING) {
                ret = true;
            }
        } else {
            AdLogger.warn("VideoAdManager :: Show CustomEventVideoAdapter is null");
        }
        return ret;
    }

    /**
     * New settings with testing off.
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
    public final void onAdLoaded(final String msg) {
        // Flags change before the post, so code in the listener's onVideoLoaded that calls show()
        // finds ready already true.
        ready = true;
        loading = false;
        showing = false;

        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoLoaded(msg);
                }
            });
        }
    }

    @Override
    public final void onAdFailedToLoad(final String msg, final XmErrorCode errorCode) {
        ready = false;
        loading = false;
        showing = false;

        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoFailedToLoad(msg, errorCode);
                }
            });
        }
    }

    @Override
    public final void onAdOpened(final String msg) {
        // With showing set, later show() calls are refused with AD_SHOWING until close or expiry;
        // the tracker then reports its marks under the VIDEO format.
        showing = true;
        eventTracker.mark("GaltaLin Server Video view shown.");
        eventTracker.report(AdFormat.VIDEO);

        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoOpened(msg);
                }
            });
        }
    }

    /**
     * Started, failed-to-play, clicked, completed and left-application events are forwarded
     * without touching the flags.
     */
    @Override
    public final void onAdStartedPlaying(final String msg) {
        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoStartedPlaying(msg);
                }
            });
        }
    }

    @Override
    public final void onAdFailedToPlay(final String msg, final XmErrorCode errorCode) {
        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoFailedToPlay(msg, errorCode);
                }
            });
        }
    }

    @Override
    public final void onAdClicked(final String msg) {
        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoClicked(msg);
                }
            });
        }
    }

    @Override
    public final void onAdCompleted(final String msg) {
        // Unlike the rewarded manager, completion carries no reward item, only the message.
        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoComplete(msg);
                }
            });
        }
    }

    @Override
    public final void onAdClosed(final String msg) {
        // Clearing every flag means a fresh load is required before the next show().
        loading = false;
        ready = false;
        showing = false;

        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoClosed(msg);
                }
            });
        }
    }

    @Override
    public final void onAdLeftApplication(final String msg) {
        if (videoAd != null && listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoLeftApplication(msg);
                }
            });
        }
    }

    @Override
    public final void onAdResumed(final FrameLayout layout, final String color) {

        // Needs only videoAd, not a listener, because the work is drawing a watermark on the
        // layout rather than notifying the app.
        if (videoAd != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AdLogger.log("Video - overlayAdWithWaterMark"+color);
                    // An unparsable color makes Color.parseColor throw IllegalArgumentException;
                    // it is caught with any addWatermark failure and logged, so the watermark is
                    // skipped without crashing the UI thread.
                    try {
                        WatermarkOverlay wOverlay = new WatermarkOverlay();
                        wOverlay.addWatermark(context, layout, Color.parseColor(color));
                    } catch (Exception e) {
                        AdLogger.warn("Video - overlayAdWithWaterMark exception :: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public final void onAdExpiring(final String msg) {
        // Expiry resets the flags like a close, so show() refuses the expired ad.
        loading = false;
        ready = false;
        showing = false;

        if (videoAd != null && listener != null) {
             mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoExpiring(msg);
                }
            });
        }
    }

    /**
     * Null checks guard each step and each field is nulled afterwards, so calling destroy() twice
     * only resets the flags again.
     */
    public final void destroy() {
        this.loading = false;
        this.ready = false;
        this.showing = false;

        if (this.serverRequester != null) {
            this.serverRequester.cancel();
            this.serverRequester = null;
        }

        // Once videoAd is null, late callbacks still adjust flags but no longer post to the
        // listener.
        if (this.videoAd != null) {
            this.videoAd.removeAllViews();
            this.videoAd = null;
        }

        if (this.adapter != null) {
            ready = false;
            loading = false;
            showing = false;

            if (this.adapter != null) {
                // An exception from invalidate is logged, and the adapter reference is dropped
                // regardless.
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
