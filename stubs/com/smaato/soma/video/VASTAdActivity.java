// Stand-in for the Smaato SDK's VASTAdActivity: the activity a video ad plays in; it shows the VASTView whose
// show() started it.
package com.smaato.soma.video;

import android.app.Activity;
import android.os.Bundle;

public class VASTAdActivity extends Activity {

    private VASTView vastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vastView = VASTView.showing;
        if (vastView != null)
            setContentView(vastView);
    }
}
