package com.melbevan.mfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.melbevan.application.FordApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
    @Test
    public void launchesThroughFordApplicationAndLoadsTheLaunchPage() {
        CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof FordApplication);
        assertEquals(app, ((FordApplication) RuntimeEnvironment.getApplication()).currentActivity);
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) app.appView.getView()).getLastLoadedUrl());
    }
}
