package com.galtalin.base.ads.internal.video;

import android.content.Context;

import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import java.util.Map;

/**
 * A network's video in the waterfall. Subclasses need a public no-argument constructor, since the
 * adapter creates them by class name.
 */
public abstract class CustomEventVideo {

    protected abstract void load(Context context, CustomEventVideoListener listener, Map<String, Object> localExtras,
                                 Map<String, String> serverParams, XmAdSettings adSettings);

    protected abstract void show();

    protected abstract void pause(Context context);

    protected abstract void resume(Context context);

    protected abstract void destroy(Context context);

    /**
     * Called when the adapter drops this video; no callback may follow.
     */
    protected abstract void onInvalidate();

    public interface CustomEventVideoListener {
        void onVideoAdLoaded(String adspaceKey);

        /**
         * Any code but NO_FILL lets the waterfall go on with the next network.
         */
        void onVideoAdFailedToLoad(String message, XmErrorCode errorCode);

        void onVideoAdOpened(String adspaceKey);

        void onVideoAdStartedPlaying(String adspaceKey);

        void onVideoAdFailedToPlay(String adspaceKey, XmErrorCode errorCode);

        void onVideoAdClicked(String adspaceKey);

        void onVideoAdComplete(String adspaceKey);

        void onVideoAdClosed(String adspaceKey);

        void onVideoAdLeftApplication(String adspaceKey);

        void onVideoAdExpiring(String adspaceKey);
    }
}
