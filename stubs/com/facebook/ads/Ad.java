// Stand-in for the Facebook Audience Network SDK's ad type (com.facebook.ads.Ad): what every ad listener
// callback receives.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();
}
