/*
 * Runs one interstitial from the server reply through display and dismissal. A response whose
 * server config names the INTERSTITIAL format and lists networks makes InterstitialAdapterFactory
 * build an adapter, which loads and reports back through the InterstitialAdapterListener methods.
 * Three flags track progress: a successful load sets ready, show refuses while loading or showing,
 * and failure, dismissal or destroy clear all three. Listener calls are posted to the main thread,
 * except dismissal, which calls the listener directly.
 */
package com.galtalin.base.ads.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.XmInterstitial;
import com.galtalin.base.ads.XmInterstitialAdListener;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.interstitial.InterstitialAdapter;
import com.galtalin.base.ads.internal.interstitial.InterstitialAdapterFactory;
import com.galtalin.base.ads.internal.server.request.AdServerRequester;
import com.galtalin.base.ads.internal.server.request.DefaultRequestExecutor;
import com.galtalin.base.ads.internal.sdkinfo.AdRequestData;
import com.galtalin.base.ads.internal.sdkinfo.AdServerConfig;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;
import com.galtalin.base.ads.internal.server.response.AdServerResponse;
import com.galtalin.base.ads.internal.utils.AdLogger;
import com.galtalin.base.ads.internal.utils.WatermarkOverlay;

import java.util.List;

public class InternalInterstitialAd extends BaseAdManager implements AdServerRequester.AdServerResponseListener, InterstitialAdapter.InterstitialAdapterListener {

    private final String logTag = InternalInterstitialAd.class.getSimpleName();

    public AdServerRequester serverRequester;

    public Context context;

    private Handler mainHandler;

    public XmInterstitial adView;

    /**
     * These flags gate show(), which checks showing first, then loading, then ready; nothing in
     * this class sets loading to true.
     */
    public boolean loading = false;
    public boolean ready = false;
    public boolean showing = false;

    protected InterstitialAdapter adapter;

    public AdRequestData requestData;

    public LoadTimeTracker eventTracker;

    public XmInterstitialAdListener listener;

    public XmAdSettings adSettings;

    public XmAdSize adSize;

    public static boolean isConfigValid(AdServerConfig config) {

        return (config != null && config.packageId != null && config.appContext != null);

    }


    /**
     * Each instance gets its own requester with a new DefaultRequestExecutor.
     */
    public InternalInterstitialAd(Context context, XmInterstitial adView) {

        super(context);

        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.serverRequester = new AdServerRequester(new DefaultRequestExecutor());
        this.adView = adView;

    }

    @Override
    public final void onServerResponse(AdServerResponse response) {

        // eventTracker must be assigned before any server callback arrives.
        eventTracker.mark("GaltaLin Server Response + Response parse Time (Success)");

        if (response == null) {

            onInterstitialFailed("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
            return;

        }

        // A response for any other format is rejected as SERVER_NO_DATA even if it carries
        // networks.
        if (response.serverConfig == null || response.serverConfig.adType != AdFormat.INTERSTITIAL) {

            onInterstitialFailed("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);

        } else {

            if (response.serverConfig != null && response.serverConfig.adSize != null) {

                adSize = response.serverConfig.adSize;

            }

            List<AdNetworkData> adQueue = response.getAdNetworks();

            if (adQueue == null || adQueue.size() == 0) {

                onInterstitialFailed("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);

            } else {

                AdConfig adConfig = response.adConfig;

                // The old adapter is invalidated before the factory result replaces it.
                if (adapter != null) {

                    adapter.invalidate();

                }

                AdLogger.debug("Loading custom event interstitial adapter.");

                // The factory is called directly, with no reflection or catch around it.
                adapter = InterstitialAdapterFactory.create(context, adQueue, adConfig, adSettings, this);

                eventTracker.mark("Custom Event Interstitial Adapter Creation Time");

                // The result arrives later through onInterstitialLoaded or onInterstitialFailed.
                adapter.loadInterstitial();
            }

        }

    }

    @Override
    public final void onServerError(XmErrorCode errorCode) {

        loading = false;
        eventTracker.mark("GaltaLin Server Response + Response parse Time (Failed)");
        onInterstitialFailed("GaltaLin Server Response Failed - " + errorCode.toString(), errorCode);

    }

    /**
     * Returns true only when the adapter reports SHOWING right after showInterstitial. The showing
     * and loading cases go through onInterstitialFailed, so the listener gets
     * onInterstitialFailedToLoad and ready is cleared.
     */
    public final boolean show() {

        boolean shown = false;

        if (showing == true) {
            // Because this path also clears ready, after an AD_SHOWING or AD_LOADING refusal the
            // ad must be loaded again before show can succeed.
            onInterstitialFailed("Ad already showing up.Please wait..", XmErrorCode.AD_SHOWING);
        } else if (loading == true) {
            onInterstitialFailed("Ad loading in progress.Please wait..", XmErrorCode.AD_LOADING);
        } else if (this.ready == true) {
            if (this.adapter != null) {
                eventTracker.mark("Interstitial ad show begin idle time ..");
                // The state is read right after showInterstitial returns, so an adapter that
                // reaches SHOWING only later makes show return false even if onInterstitialShown
                // follows.
                InterstitialAdapter adapter = this.adapter;
                adapter.showInterstitial();
                if (adapter.state == InterstitialAdapter.AdState.SHOWING) {
                    shown = true;
                }
            } else {
                AdLogger.warn("InterstitialAdManager :: Show CustomEventInterstitialAdapter is null");
            }
        } else {
            AdLogger.warn("Ad is not ready. Please load ad before show.");
        }

        return shown;
    }

    public static XmAdSettings createDefaultSettings() {
        XmAdSettings settings = new XmAdSettings();
        settings.setTesting(false);
        return settings;
    }

    @Override
    public final void onInterstitialLoaded(final String adId) {
        eventTracker.mark("Third party Interstitial view load time ( ad load success )");

        // A completed load leaves the only state in which show() reaches the adapter: ready true,
        // loading and showing false.
        ready = true;
        loading = false;
        showing = false;

        if (adView != null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialLoaded(adId);
                    }
                });
            }
        }
    }

    @Override
    public final void onInterstitialFailed(final String adId, final XmErrorCode galtaLinErrorCode) {
        // All three flags are reset, so any failure, including a refused show, returns the manager
        // to idle.
        eventTracker.mark("Third party Interstitial view load time ( ad failed to load )");

        ready = false;
        loading = false;
        showing = false;

        if (adView != null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialFailedToLoad(adId, galtaLinErrorCode);
                    }
                });
            }
        }
    }

    @Override
    public final void onInterstitialShown(final String adId) {

        // Set before the listener call is posted, so a show() in between is refused with
        // AD_SHOWING; for interstitials the timing report is made here, on show.
        showing = true;
        eventTracker.mark("Interstitial ad view show time.");

        eventTracker.report(AdFormat.INTERSTITIAL);

        if (adView != null) {

            if (listener != null) {

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        listener.onInterstitialShown(adId);

                    }
                });

            }
        }
    }

    @Override
    public final void onInterstitialClicked(final String adId) {

        // Clicks, leave-application and expiring only forward the adId; no flags change.
        if (adView != null) {

            if (listener != null) {

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        listener.onInterstitialClicked(adId);

                    }
                });

            }
        }

    }

    @Override
    public final void onLeaveApplication(final String adId) {

        if (adView != null) {

            if (listener != null) {

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        listener.onInterstitialLeaveApplication(adId);

                    }
                });

            }
        }

    }

    @Override
    public final void onInterstitialExpiring(final String adId) {

        if (adView != null) {

            if (listener != null) {

                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        listener.onInterstitialExpiring(adId);

                    }
                });

            }
        }
    }

    @Override
    public final void onInterstitialDismissed(final String adId) {

        loading = false;
        ready = false;
        showing = false;

        if (adView != null) {

            if (listener != null) {

                // Called on the thread that delivered the callback instead of through mainHandler.
                listener.onInterstitialDismissed(adId);

            }
        }
    }

    @Override
    public final void onActivityResumed(final FrameLayout layout, final String color) {

        // The watermark goes onto the layout supplied by the adapter; adView only decides whether
        // it is added at all.
        if (adView != null) {

            mainHandler.post(new Runnable() {
                public void run() {
                    AdLogger.debug("Interstitial - overlayAdWithWaterMark" + color);
                    try {
                        WatermarkOverlay marker = new WatermarkOverlay();
                        // An unparsable color string makes Color.parseColor throw, and the
                        // watermark is skipped with a warning.
                        marker.addWatermark(context, layout, Color.parseColor(color));
                    } catch (Exception e) {
                        AdLogger.warn("Interstitial - overlayAdWithWaterMark exception :: " + e.getMessage());
                    }

                }
            });

        }

    }

    /**
     * Flags are cleared first, then the requester is cancelled, the view emptied and the adapter
     * invalidated; an exception from invalidate is logged, and adapter is still set to null.
     */
    public final void destroy() {

        ready = false;
        loading = false;
        showing = false;

        if (serverRequester != null) {

            serverRequester.cancel();
            serverRequester = null;

        }

        if (adView != null) {

            adView.removeAllViews();
            adView = null;

        }

        if (adapter != null) {

            ready = false;
            loading = false;
            showing = false;

            if (adapter != null) {

                try {

                    adapter.invalidate();

                } catch (Exception e) {

                    AdLogger.error("Error invalidating adapter", e);

                }

            }

            adapter = null;
        }

    }
}
