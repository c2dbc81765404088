// Stand-in for the InMobi SDK entry (com.inmobi.sdk.InMobiSdk): keeps the app id and the SDK-wide targeting
// it is given; noFill makes every following ad request go unfilled.
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

public class InMobiSdk {

    public enum Gender { MALE, FEMALE }

    public static String appId;
    public static Location location;
    public static Gender gender;
    public static int age;
    public static boolean noFill;

    public static void init(Context context, String appId) {
        InMobiSdk.appId = appId;
    }

    public static void setLocation(Location location) {
        InMobiSdk.location = location;
    }

    public static void setGender(Gender gender) {
        InMobiSdk.gender = gender;
    }

    public static void setAge(int age) {
        InMobiSdk.age = age;
    }
}
