// Stand-in for the Chartboost SDK's error kinds (com.chartboost.sdk.Model.CBError): the types of why an ad
// did not load and why a click was not recorded, which the delegate's callbacks carry.
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
    }

    public enum CBClickError {
    }
}
