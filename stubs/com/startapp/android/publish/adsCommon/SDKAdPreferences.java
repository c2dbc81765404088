// Stand-in for the StartApp SDK's preference types (com.startapp.android.publish.adsCommon.SDKAdPreferences).
package com.startapp.android.publish.adsCommon;

public class SDKAdPreferences {

    public enum Gender { MALE, FEMALE }
}
