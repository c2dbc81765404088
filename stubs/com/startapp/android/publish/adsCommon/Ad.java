// Stand-in for the StartApp SDK's ad base class (com.startapp.android.publish.adsCommon.Ad).
package com.startapp.android.publish.adsCommon;

public class Ad {

    public enum AdType { INTERSTITIAL, VIDEO, REWARDED_VIDEO }
}
