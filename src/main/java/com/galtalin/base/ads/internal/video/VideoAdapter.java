/*
 * Loads and shows one full-screen video by trying ad network entries in list order until one loads
 * or the waterfall ends. loadVideo advances networkIndex, resolves a custom-event class for that
 * entry, creates it with VideoCustomEventLoader and calls load with this adapter as the callback.
 * The onVideo* callbacks change state, send tracking requests for the entry at networkIndex and
 * relay to the VideoAdapterListener. A failure code other than NO_FILL triggers the next
 * loadVideo, so networkIndex is state that loading, failure handling and tracking share.
 * invalidate reverses the constructor's lifecycle registration, drops the listener and keeps later
 * calls from reaching a custom event.
 */
package com.galtalin.base.ads.internal.video;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;
import com.galtalin.base.ads.internal.server.response.AdNetworkParam;
import com.galtalin.base.ads.internal.adserver.tracking.HttpTransport;
import com.galtalin.base.ads.internal.adserver.tracking.TrackingRequest;
import com.galtalin.base.ads.internal.utils.ActivityLifecycleTracker;
import com.galtalin.base.ads.internal.utils.ActivityResumeCallback;
import com.galtalin.base.ads.internal.utils.AdLogger;
import com.galtalin.base.ads.internal.utils.ProguardTarget;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A VideoAdapter makes requests for video ads from various ad networks via the CustomEvent framework
 * implemented by the different networks.
 */
public class VideoAdapter implements ActivityResumeCallback, CustomEventVideo.CustomEventVideoListener {

    private final String logTag = VideoAdapter.class.getSimpleName();

    /**
     * State representation for the Video Ad Adapter.
     * All operations that stops/invalidates the Video Ad Adapter like failure to load or loss of focus
     * should change the state.
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface AdState {
        /**
         * Plain int values written to state. The annotation has class retention, and no method
         * here branches on state.
         */
        int IDLE = 1;
        int REQUESTING = 2;
        int LOADED = 3;
        int SHOWING = 4;
        int CLOSED = 5;
    }

    /**
     * Set from each entry that loadVideo accepts and reported on activity resume. It stays null
     * until the first accepted entry.
     */
    private String placementId;

    /**
     * loadVideo sets REQUESTING, a load sets LOADED, showVideo sets SHOWING, and a load failure or
     * an open sets IDLE. A close, an expiry or invalidate sets CLOSED.
     */
    @NonNull
    public volatile int state;

    /**
     * Replaced only when creation succeeds, so a failed creation leaves the previous entry's
     * instance in place. invalidate clears it.
     */
    private CustomEventVideo customEvent;

    private Context context;
    /**
     * Tracking callbacks read its URL lists without null checks, so it must be non-null when any
     * of them fires.
     */
    private AdConfig trackingConfig;
    /**
     * The entries in priority order. A null list fails the first loadVideo with NO_FILL and logs
     * the null list.
     */
    private List<AdNetworkData> adNetworks;

    /**
     * Assigned null in the constructor and never changed here, so load always gets null extras.
     */
    private Map<String, Object> customEventExtras;
    private Map<String, String> customParams;

    private XmAdSettings adSettings;
    /**
     * Set only by invalidate and never reset. It stops listener relays, further waterfall steps
     * and calls to load.
     */
    private boolean invalidated;

    private VideoAdapterListener listener;
    /**
     * -1 before any attempt. It is kept within bounds after exhaustion because the tracking
     * callbacks index the list with it.
     */
    private int networkIndex = -1;
    private Application application;
    private ActivityLifecycleTracker lifecycleCallbacks;

    /**
     * adspaceKey values are relayed from the custom event, except in onAdResumed, which gets this
     * adapter's placementId. onAdCompleted carries no reward item.
     */
    public interface VideoAdapterListener{

        void onAdResumed(FrameLayout currentActivityPrimaryLayout, String adspaceKey);

        void onAdLoaded(String adspaceKey);

        void onAdFailedToLoad(String message, XmErrorCode xmErrorCode);

        void onAdOpened(String adspaceKey);

        void onAdFailedToPlay(String adspaceKey, XmErrorCode xmErrorCode);

        void onAdStartedPlaying(String adspaceKey);

        void onAdClicked(String adspaceKey);

        void onAdCompleted(String adspaceKey);

        void onAdClosed(String adspaceKey);

        void onAdLeftApplication(String adspaceKey);

        void onAdExpiring(String adspaceKey);

    }

    /**
     * Initializes a new Video Ad Adapter with context, ad units info, AdConfig, ad settings, Listener.
     * @param context The context.
     * @param adMediationNetworkDetails The content info from the backend.
     * @param trackingConfig The tracking urls configuration.
     * @param listener The VideoAdapter listener.
     */
    public VideoAdapter(Context context, List<AdNetworkData> adMediationNetworkDetails, AdConfig trackingConfig, XmAdSettings adSettings,
                        VideoAdapterListener listener) {
        this.context = context;
        this.adNetworks = adMediationNetworkDetails;
        this.trackingConfig = trackingConfig;
        this.customEventExtras = null;
        this.adSettings = adSettings;
        this.listener = listener;

        // The application context must be an Application for this cast. Registration holds a
        // reference to this adapter until invalidate removes it.
        application = (Application) context.getApplicationContext();
        // create activity life cycle callbacks
        lifecycleCallbacks = new ActivityLifecycleTracker(this);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * <pre>
     * Request to load Fullscreen video ad from networks in the list.
     * </pre>
     */
    @ProguardTarget
    public void loadVideo() {
        state = AdState.REQUESTING;
        // Incrementing first means every call, including each retry from the failure handler,
        // moves on to a fresh entry.
        networkIndex++;
        AdLogger.debug(logTag + " get network = " + networkIndex);

        AdNetworkData adNetwork = null;

        // Trace with three entries failing with UNSPECIFIED: indexes 0, 1 and 2 each retry, the
        // fourth call reaches 3, which is exhausted, so it goes back to 2 and a NO_FILL failure
        // ends the waterfall once.
        if (isNetworkListExhausted()) {
            AdLogger.error(logTag + " priority counter (" + networkIndex + ") is greater than network size (" + (adNetworks != null ? adNetworks.size() : null) + ")");
            // Keeps networkIndex pointing at the last real entry so that reportNetworkRequests can
            // read it.
            networkIndex--;
        } else {

            adNetwork = adNetworks.get(networkIndex);

            if (adNetwork == null) {
                AdLogger.error(logTag + " adNetwork is null");
            }
        }

        // A null list, the end of the list and a null entry all end the waterfall here, because
        // NO_FILL skips the retry branch.
        if (adNetwork == null) {
            AdLogger.error(" No Ad network data found.");
            onVideoAdFailedToLoad(logTag + " No Ad network data found.", XmErrorCode.NO_FILL);
            return;
        }

        // Not guarded by a try block: a null customData or params list throws out of loadVideo
        // rather than becoming a load failure.
        customParams = buildCustomParams(adNetwork);
        placementId = adNetwork.placementId;

        String networkName = adNetwork.networkName;
        String customEventClassName = adNetwork.customEventClassName;

        // An explicit class name from the entry always wins. Otherwise the lowercased networkName,
        // which must be non-null, picks a built-in class name, and unknown names stay null.
        if (customEventClassName == null) {
            switch (networkName.toLowerCase()) {
                case "admob":
                    customEventClassName = "com.galtalin.admob.internal.customevents.CustomEventVideoAdmob";
                    break;
                case "smaato":
                    customEventClassName = "com.galtalin.smaato.internal.customevents.CustomEventVideoSmaato";
                    break;
                case "unity":
                    customEventClassName = "com.galtalin.unity.internal.customevents.CustomEventVideoUnity";
                    break;
                case "adcolony":
                    customEventClassName = "com.galtalin.adcolony.internal.customevents.CustomEventVideoAdColony";
                    break;
                case "facebook":
                    customEventClassName = "com.galtalin.facebook.internal.customevents.CustomEventVideoFacebook";
                    break;
                case "mobfox":
                    customEventClassName = "com.galtalin.mobfox.internal.customevents.CustomEventVideoMobfox";
                    break;
                case "applovin":
                    customEventClassName = "com.galtalin.applovin.internal.customevents.CustomEventVideoAppLovin";
                    break;
                case "inmobi":
                    customEventClassName = "com.galtalin.inmobi.internal.customevents.CustomEventVideoInMobi";
                    break;
                case "startapp":
                    customEventClassName = "com.galtalin.startapp.internal.customevents.CustomEventVideoStartApp";
                    break;
                case "chartboost":
                    customEventClassName = "com.galtalin.chartboost.internal.customevents.CustomEventVideoChartboost";
                    break;
                default:
                    break;
            }
        }

        // NETWORK_NO_FILL here lets the failure handler try the next entry when one remains.
        if (TextUtils.isEmpty(customEventClassName)) {
            AdLogger.debug("Couldn't invoke custom event because the server did not specify one.");
            onVideoAdFailedToLoad("Couldn't invoke custom event because the server did not specify one.", XmErrorCode.NETWORK_NO_FILL);
            return;
        }

        AdLogger.debug("Attempting to invoke custom event: " + customEventClassName);

        // Failure to create the instance is likewise reported as NETWORK_NO_FILL and advances the
        // waterfall.
        try { // create class instance
            customEvent = VideoCustomEventLoader.create(customEventClassName);
        } catch (Exception exception) {
            String errorLog = "Couldn't locate or instantiate custom event: " + customEventClassName + ".";
            AdLogger.debug(errorLog);
            onVideoAdFailedToLoad(errorLog, XmErrorCode.NETWORK_NO_FILL);
            return;
        }

        // Returns quietly, leaving state at REQUESTING. No failure is reported for this attempt.
        if (invalidated || customEvent == null) {
            return;
        }

        try { // load video
            // Results come back through the onVideo* methods. A synchronous exception counts as a
            // network failure and moves on to the next entry.
            customEvent.load(context, this, customEventExtras, customParams, adSettings);
        } catch (Exception exception) {
            AdLogger.debug("Loading a custom event video threw an exception.", exception);
            onVideoAdFailedToLoad("Loading a custom event video threw an exception.", XmErrorCode.NETWORK_NO_FILL);
        }
    }

    private boolean isNetworkListExhausted() {
        // Only a non-null list with networkIndex below its size gives false. With three entries,
        // index 2 gives false and index 3 gives true; -1 also gives false.
        boolean isEmpty = true;
        if (adNetworks == null) {
            AdLogger.error("Network list is null");
        } else {
            if (networkIndex < adNetworks.size()) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    private static Map<String, String> buildCustomParams(AdNetworkData adNetworkData) {
        // customData and its params must be non-null. A duplicate key keeps the later value.
        List<AdNetworkParam> paramsList = adNetworkData.customData.params;
        Map<String, String> paramsMap = new HashMap<>();
        for (int i = 0; i < paramsList.size(); i++)
            paramsMap.put(paramsList.get(i).key, paramsList.get(i).value);
        return paramsMap;
    }

    /**
     * Try to show fullscreen video ad that was loaded by {@link #loadVideo()}.
     */
    @ProguardTarget
    public void showVideo() {
        // Checks only invalidation and whether an instance exists. state is not read, so show is
        // attempted even if no load was reported.
        if (invalidated || customEvent == null) {
            return;
        }
        try {
            state = AdState.SHOWING;
            customEvent.show();
        } catch (Exception exception) {
            AdLogger.debug("Showing a custom event video threw an exception.", exception);
            // A show exception goes through the load-failure path, which sets IDLE and may start
            // loading the next entry.
            onVideoAdFailedToLoad("Showing a custom event video threw an exception.", XmErrorCode.NETWORK_NO_FILL);
        }
    }

    /**
     * Called when an activity has been resumed.
     *
     * @param currentPrimaryLayout The current layout or the activity.
     */
    @Override
    public final void onActivityResumed(FrameLayout currentPrimaryLayout) {
        AdLogger.debug("Video Adapter - onActivityResumed");
        if (listener != null) {
            // The key passed on is placementId, which may be null if no entry has been accepted
            // yet.
            listener.onAdResumed(currentPrimaryLayout, placementId);
        }
    }

    @ProguardTarget
    public void invalidate() {
        // The custom event is invalidated first, and any exception it throws is logged so that the
        // fields below are still cleared.
        if (customEvent != null) {
            try {
                customEvent.onInvalidate();
            } catch (Exception exception) {
                AdLogger.debug("Invalidating a custom event Video threw an exception", exception);
            }
        }
        this.context = null;
        customEvent = null;

        invalidated = true;
        this.listener = null;

        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        state =  AdState.CLOSED;
    }

    @Override
    public void onVideoAdLoaded(String adspaceKey) {
        this.state = AdState.LOADED;
        // Network-request tracking is sent before the listener is told, and it is sent even if the
        // adapter was invalidated.
        reportNetworkRequests(false);
        if (!invalidated && listener != null) {
            listener.onAdLoaded(adspaceKey);
        }
    }

    @Override
    public void onVideoAdFailedToLoad(String message, XmErrorCode xmErrorCode) {
        AdLogger.debug(logTag + " : " + message + " : " + xmErrorCode);
        this.state =  AdState.IDLE;
        if (!invalidated) {
            // A missing code becomes UNSPECIFIED, which is handled like any non-NO_FILL code and
            // continues the waterfall.
            if (xmErrorCode == null) {
                xmErrorCode = XmErrorCode.UNSPECIFIED;
            }
            // NO_FILL ends the waterfall immediately, while other codes end it only once the list
            // is exhausted. Failure tracking is sent before the listener call.
            if (xmErrorCode == XmErrorCode.NO_FILL || isNetworkListExhausted()) {
                reportNetworkRequests(true);
                if (listener != null) {
                    listener.onAdFailedToLoad(message + " Video ad failed.", xmErrorCode);
                }
            } else {
                AdLogger.debug(logTag + " : request from next network in the list");
                // Recursive retry. Each call consumes one entry, so the depth is at most the list
                // size plus one.
                loadVideo();
            }
        }
    }

    @Override
    public void onVideoAdOpened(String adspaceKey) {
        this.state =  AdState.IDLE;
        // Requires networkIndex >= 0. "&aNId=" in each impression URL gets the entry id, for
        // example networkId 7 and instanceId 2 give "&aNId=7:2".
        String impAdNwId = formatNetworkId(adNetworks.get(networkIndex));
        for (String url : trackingConfig.impressionTracking.urls) {
            String trackImpUrl = url.replaceAll("&aNId=", "&aNId=" + impAdNwId);
            String trackImpUrlEncoded = withSdkVersion(trackImpUrl);
            AdLogger.debug("trackImpression::" + trackImpUrlEncoded);
            new TrackingRequest(new HttpTransport()).send(trackImpUrlEncoded);
        }
        if (!invalidated && listener != null) {
            listener.onAdOpened(adspaceKey);
        }
    }

    @Override
    public void onVideoAdStartedPlaying(String adspaceKey) {
        if (!invalidated && listener != null) {
            listener.onAdStartedPlaying(adspaceKey);
        }
    }

    @Override
    public void onVideoAdFailedToPlay(String adspaceKey, XmErrorCode xmErrorCode) {
        // Play failures are only relayed. state stays as it was and no other entry is tried.
        if (!invalidated && listener != null) {
            listener.onAdFailedToPlay(adspaceKey, xmErrorCode);
        }
    }

    @Override
    public void onVideoAdClicked(String adspaceKey) {
        // Same substitution as impressions but against the click URL list. It fires regardless of
        // invalidation.
        String clkAdNwId = formatNetworkId(adNetworks.get(networkIndex));
        for (String url : trackingConfig.clickTracking.urls) {
            String trackClickUrl = url.replaceAll("&aNId=", "&aNId=" + clkAdNwId);
            String trackClickUrlEncoded = withSdkVersion(trackClickUrl);
            AdLogger.debug("trackClick::" + trackClickUrlEncoded);
            new TrackingRequest(new HttpTransport()).send(trackClickUrlEncoded);
        }
        if (!invalidated && listener != null) {
            listener.onAdClicked(adspaceKey);
        }
    }

    @Override
    public void onVideoAdComplete(String adspaceKey) {
        // Completion tracking is sent for the entry at networkIndex before the listener is told.
        String compAdNwId = formatNetworkId(adNetworks.get(networkIndex));
        for (String url : trackingConfig.videoCompleteTracking.urls) {
            String trackCompleteUrl = url.replaceAll("&aNId=", "&aNId=" + compAdNwId);
            String trackCompleteUrlEncoded = withSdkVersion(trackCompleteUrl);
            AdLogger.debug("trackVidComplete::" + trackCompleteUrlEncoded);
            new TrackingRequest(new HttpTransport()).send(trackCompleteUrlEncoded);
        }
        if (!invalidated && listener != null) {
            listener.onAdCompleted(adspaceKey);
        }
    }

    @Override
    public void onVideoAdClosed(String adspaceKey) {
        // Marks the ad closed without reloading. The custom event stays referenced until
        // invalidate.
        this.state =  AdState.CLOSED;
        if (!invalidated && listener != null) {
            listener.onAdClosed(adspaceKey);
        }
    }

    @Override
    public void onVideoAdLeftApplication(String adspaceKey) {
        if (!invalidated && listener != null) {
            listener.onAdLeftApplication(adspaceKey);
        }
    }

    @Override
    public void onVideoAdExpiring(String adspaceKey) {
        // Expiry also sets CLOSED and starts no new load.
        this.state =  AdState.CLOSED;
        if (!invalidated && listener != null) {
            listener.onAdExpiring(adspaceKey);
        }
    }



    private void reportNetworkRequests(boolean fail) {
        // Nothing is reported before the first attempt or when the current entry is null, so a
        // waterfall ended by a null entry sends no request tracking.
        final AdNetworkData currentAdNetwork = networkIndex < 0 ? null : adNetworks.get(networkIndex);
        if (currentAdNetwork == null)
            return;
        // On failure aNId stays empty and fANIds lists the whole list, including entries never
        // tried because NO_FILL ended the waterfall early.
        String aNId = "";
        StringBuilder fANIds = new StringBuilder();
        // On success, fANIds lists the entries ahead of the loaded one. Example: [1:0, 2:0, 3:0]
        // with the third loading gives aNId=3:0 and fANIds=1:0,2:0. The scan stops at the loaded
        // entry itself, so entries that share its networkId are listed.
        if (!fail) {
            aNId = formatNetworkId(currentAdNetwork);
            for (AdNetworkData adNetwork : adNetworks) {
                if (adNetwork == currentAdNetwork)
                    break;
                // The comma is written only after something has been appended. A null entry
                // contributes an empty string, so [1:0, null, 3:0] gives "1:0,,3:0".
                if (!fANIds.toString().isEmpty())
                    fANIds.append(",");
                fANIds.append(formatNetworkId(adNetwork));
            }
        } else {
            for (AdNetworkData adNetwork : adNetworks) {
                if (!fANIds.toString().isEmpty())
                    fANIds.append(",");
                fANIds.append(formatNetworkId(adNetwork));
            }
        }
        AdLogger.debug(aNId);
        AdLogger.debug(fANIds.toString());
        for (String url : trackingConfig.networkRequestTracking.urls) {
            // Each URL has fANIds and then aNId filled. The regex patterns have no metacharacters,
            // so they match literally, and every occurrence is replaced.
            String trackAdNetworksUrl = url.replaceAll("&fANIds=", "&fANIds=" + fANIds.toString());
            trackAdNetworksUrl = trackAdNetworksUrl.replaceAll("&aNId=", "&aNId=" + aNId);
            String trackAdNetworksUrlEncoded = withSdkVersion(trackAdNetworksUrl);
            AdLogger.debug("trackAdNetworksRequests::" + trackAdNetworksUrlEncoded);
            new TrackingRequest(new HttpTransport()).send(trackAdNetworksUrlEncoded);
        }
    }

    private static String formatNetworkId(final AdNetworkData adNetworkData) {
        // The "networkId:instanceId" form used in every tracking URL, for example "7:2". A null
        // entry gives an empty string.
        return adNetworkData != null ? adNetworkData.networkId + ":" + adNetworkData.instanceId : "";
    }

    private static String withSdkVersion(final String url) {
        String ret = url;
        // Every "&ver=" receives a fixed version string; URLs lacking it pass through unchanged.
        if (url.contains("&ver="))
            ret = url.replace("&ver=", "&ver=1.3.3");
        return ret;
    }

}
