// Stand-in for the Adjust SDK's ActivityHandler: keeps the device's Adjust id and, once Adjust's server has
// answered (attributionReceived), the install's attribution.
package com.adjust.sdk;

public class ActivityHandler {

    final String adid;
    private AdjustAttribution attribution;

    ActivityHandler(String adid) {
        this.adid = adid;
    }

    public void attributionReceived(AdjustAttribution attribution) {
        this.attribution = attribution;
    }
}
