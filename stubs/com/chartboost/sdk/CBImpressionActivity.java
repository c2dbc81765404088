// Stand-in for the Chartboost SDK's full-screen ad activity (com.chartboost.sdk.CBImpressionActivity): a
// plain activity the SDK shows its ads in.
package com.chartboost.sdk;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
