// Stand-in for the AdColony SDK's app options: keeps the user id.
package com.adcolony.sdk;

public class AdColonyAppOptions {

    public String userId;

    public AdColonyAppOptions setUserID(String userId) {
        this.userId = userId;
        return this;
    }
}
