// Stand-in for the Facebook Audience Network SDK's AdError: why an ad failed, as handed to onError.
package com.facebook.ads;

public class AdError {

    public final String message;

    public AdError(String message) {
        this.message = message;
    }
}
