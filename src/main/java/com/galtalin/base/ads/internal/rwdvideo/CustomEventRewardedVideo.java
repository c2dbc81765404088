package com.galtalin.base.ads.internal.rwdvideo;

import android.content.Context;

import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.XmRewardItem;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import java.util.Map;

/**
 * A network's rewarded video in the waterfall. Subclasses need a public no-argument constructor,
 * since the adapter creates them by class name.
 */
public abstract class CustomEventRewardedVideo {

    protected abstract void load(Context context, CustomEventRewardedVideoListener listener, Map<String, Object> localExtras,
                                 Map<String, String> serverParams, XmAdSettings adSettings);

    protected abstract void show();

    protected abstract void pause(Context context);

    protected abstract void resume(Context context);

    protected abstract void destroy(Context context);

    /**
     * Called when the adapter drops this rewarded video; no callback may follow.
     */
    protected abstract void onInvalidate();

    public interface CustomEventRewardedVideoListener {
        void onRwdVideoAdLoaded(String adspaceKey);

        /**
         * Any code but NO_FILL lets the waterfall go on with the next network.
         */
        void onRwdVideoAdFailedToLoad(String message, XmErrorCode errorCode);

        void onRwdVideoAdOpened(String adspaceKey);

        void onRwdVideoAdStartedPlaying(String adspaceKey);

        void onRwdVideoAdFailedToPlay(String adspaceKey, XmErrorCode errorCode);

        void onRwdVideoAdClicked(String adspaceKey);

        void onRwdVideoAdComplete(String adspaceKey, XmRewardItem rewardItem);

        void onRwdVideoAdClosed(String adspaceKey);

        void onRwdVideoAdLeftApplication(String adspaceKey);

        void onRwdVideoAdExpiring(String adspaceKey);
    }
}
