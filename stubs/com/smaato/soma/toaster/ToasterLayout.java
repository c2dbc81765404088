// Stand-in for the Smaato SDK's ToasterLayout: the banner view that slides over an app's screen.
package com.smaato.soma.toaster;

import android.content.Context;

import com.smaato.soma.BaseView;

public class ToasterLayout extends BaseView {

    public ToasterLayout(Context context) {
        super(context);
    }
}
