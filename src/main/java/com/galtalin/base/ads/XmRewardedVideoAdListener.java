/*
 * Callbacks an app sets on a rewarded video ad through setRewardedVideoAdListener, each naming the
 * mediation that served the ad; onRwdVideoFailedToPlay also carries AD_SHOWING or AD_LOADING when
 * show is called while the video plays or loads.
 */
package com.galtalin.base.ads;

public interface XmRewardedVideoAdListener {

    void onRwdVideoLoaded(String mediationName);

    void onRwdVideoFailedToLoad(String mediationName, XmErrorCode errorCode);

    void onRwdVideoOpened(String mediationName);

    void onRwdVideoStartedPlaying(String mediationName);

    void onRwdVideoFailedToPlay(String mediationName, XmErrorCode errorCode);

    void onRwdVideoClicked(String mediationName);

    /**
     * rewardItem is the reward earned for watching to the end.
     */
    void onRwdVideoComplete(String mediationName, XmRewardItem rewardItem);

    void onRwdVideoClosed(String mediationName);

    void onRwdVideoLeftApplication(String mediationName);

    void onRwdVideoExpiring(String mediationName);
}
