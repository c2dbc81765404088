// Stand-in for the Adjust SDK's AdjustAttribution: where an install came from, as public text fields.
package com.adjust.sdk;

public class AdjustAttribution {

    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
}
