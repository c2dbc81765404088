// Stand-in for the AdColony SDK's per-request options: keeps the user metadata.
package com.adcolony.sdk;

public class AdColonyAdOptions {

    public AdColonyUserMetadata userMetadata;

    public AdColonyAdOptions setUserMetadata(AdColonyUserMetadata metadata) {
        userMetadata = metadata;
        return this;
    }
}
