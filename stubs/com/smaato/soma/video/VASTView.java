// Stand-in for the Smaato SDK's VASTView: the view a video ad plays in; keeps its ad, whether it is rewarded,
// and its VASTAdListener and RewardedVideoListener. show starts VASTAdActivity with this view; play (start,
// quarters, completion of a rewarded video), click and close are what the person watching does, each told to
// the listener the view has at that moment (the rewarded one for a rewarded video).
package com.smaato.soma.video;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

public class VASTView extends FrameLayout {

    static VASTView showing;

    private final VASTAd vastAd;
    private final boolean rewardedVideo;
    private VASTAdListener vastAdListener;
    private RewardedVideoListener rewardedVideoListener;

    public VASTView(Context context, VASTAd vastAd, boolean rewardedVideo) {
        super(context);
        this.vastAd = vastAd;
        this.rewardedVideo = rewardedVideo;
    }

    public VASTAd getVastAd() {
        return vastAd;
    }

    public boolean isRewardedVideo() {
        return rewardedVideo;
    }

    public VASTAdListener getVastAdListener() {
        return vastAdListener;
    }

    public void setVastAdListener(VASTAdListener vastAdListener) {
        this.vastAdListener = vastAdListener;
    }

    public RewardedVideoListener getRewardedVideoListener() {
        return rewardedVideoListener;
    }

    public void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        this.rewardedVideoListener = rewardedVideoListener;
    }

    private VASTAdListener listener() {
        return rewardedVideo ? rewardedVideoListener : vastAdListener;
    }

    public void show() {
        showing = this;
        getContext().startActivity(new Intent(getContext(), VASTAdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        listener().onWillShow();
    }

    public void click() {
        listener().onWillOpenLandingPage();
    }

    public void play() {
        if (!rewardedVideo)
            return;
        rewardedVideoListener.onRewardedVideoStarted();
        rewardedVideoListener.onFirstQuartileCompleted();
        rewardedVideoListener.onSecondQuartileCompleted();
        rewardedVideoListener.onThirdQuartileCompleted();
        rewardedVideoListener.onRewardedVideoCompleted();
    }

    public void close() {
        listener().onWillClose();
        showing = null;
    }
}
