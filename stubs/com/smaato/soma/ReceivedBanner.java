// Stand-in for the banner the Smaato SDK received from its server, as a banner view's web view holds it: its
// kind and where a click on it leads.
package com.smaato.soma;

public class ReceivedBanner {

    private final AdType adType;
    private final String clickUrl;

    public ReceivedBanner(AdType adType, String clickUrl) {
        this.adType = adType;
        this.clickUrl = clickUrl;
    }

    public AdType getAdType() {
        return adType;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
