// Stand-in for the Smaato SDK's parsed video ad: where a click on the video leads.
package com.smaato.soma.video;

public class VASTAd {

    private final String videoClickThrough;

    public VASTAd(String videoClickThrough) {
        this.videoClickThrough = videoClickThrough;
    }

    public String getVideoClickThrough() {
        return videoClickThrough;
    }
}
