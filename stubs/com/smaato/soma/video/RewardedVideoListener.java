// Stand-in for the Smaato SDK's RewardedVideoListener: a VASTAdListener that also hears a rewarded video's
// start, quarters and completion.
package com.smaato.soma.video;

public interface RewardedVideoListener extends VASTAdListener {
    void onRewardedVideoStarted();

    void onFirstQuartileCompleted();

    void onSecondQuartileCompleted();

    void onThirdQuartileCompleted();

    void onRewardedVideoCompleted();
}
