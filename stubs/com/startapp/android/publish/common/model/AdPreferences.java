// Stand-in for the StartApp SDK's request preferences (com.startapp.android.publish.common.model.AdPreferences):
// keeps the targeting it is given.
package com.startapp.android.publish.common.model;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.SDKAdPreferences;

public class AdPreferences {

    public SDKAdPreferences.Gender gender;
    public Integer age;
    public Double latitude, longitude;
    public boolean testMode;
    public String keywords;
    public Ad.AdType type;

    public void setGender(SDKAdPreferences.Gender gender) {
        this.gender = gender;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setType(Ad.AdType type) {
        this.type = type;
    }
}
