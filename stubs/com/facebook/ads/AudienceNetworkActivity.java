// Stand-in for the Facebook Audience Network SDK's AudienceNetworkActivity: the plain activity its full-screen
// ads and its browser are shown in, and the kinds of screen it shows.
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {

    public enum Type {
        DISPLAY, NATIVE, VIDEO, REWARDED_VIDEO, BROWSER
    }
}
