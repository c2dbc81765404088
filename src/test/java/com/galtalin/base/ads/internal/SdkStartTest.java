/*
 * Checks that the first ad object starts the SDK initializer exactly once. The test clears the
 * static BaseAdManager.sdkInitializer, creates an interstitial, and waits until the initializer
 * holds the config from the server's init answer and the advertising id. A second ad, a video,
 * must reuse the same initializer, and the server must have seen exactly one /init request.
 */
package com.galtalin.base.ads.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.galtalin.base.ads.StandInTest;
import com.galtalin.base.ads.XmInterstitial;
import com.galtalin.base.ads.XmVideoAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest extends StandInTest {

    @Test
    public void firstAdStartsTheSdkOnceWithTheServersInitAnswer() throws Exception {
        // The field is static, so it is cleared to make this test's interstitial create the
        // initializer anew.
        BaseAdManager.sdkInitializer = null;
        new XmInterstitial(activity);
        SdkInitializer initializer = BaseAdManager.sdkInitializer;
        waitFor(() -> initializer.config != null);
        assertEquals("logLevel", initializer.config.params.get(0).key);
        // The expected id is whatever AdvertisingIdClient returns for this Activity in the
        // Robolectric run.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), initializer.advertisingId);
        new XmVideoAd(activity);
        assertSame(initializer, BaseAdManager.sdkInitializer);
        assertEquals(1, server.requestsTo("/init").size());
    }
}
