// Stand-in for the Smaato SDK's AdType: the kind of banner the SDK received; MEDIATION means another
// network's ad is shown instead of one of the SDK's own.
package com.smaato.soma;

public enum AdType {
    DISPLAY, MEDIATION
}
