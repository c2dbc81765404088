// Stand-in for the Facebook Audience Network SDK's InterstitialAdListener: an AdListener that also hears when
// the full-screen ad is displayed and dismissed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
