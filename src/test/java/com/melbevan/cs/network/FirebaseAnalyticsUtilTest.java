/*
 * Checks that FirebaseAnalyticsUtil drops events tracked before init. It also checks that init
 * switches collection back on, so the later page view and event are both recorded, in call order.
 */
package com.melbevan.cs.network;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsUtilTest {

    @Test
    public void initEnablesCollectionAndTracks() {
        Context app = RuntimeEnvironment.getApplication();
        // Clears the shared static instance so an earlier test cannot leave it initialised.
        FirebaseAnalyticsUtil.firebaseAnalytics = null;
        FirebaseAnalyticsUtil util = FirebaseAnalyticsUtil.getInstance();
        Bundle params = new Bundle();
        params.putString("category", "station finder");
        // This call must not reach the recorder, which the count of two below proves.
        util.trackEvent("mfm_event", params); // before init: dropped

        // Collection is turned off first, so the test shows that init enables it again.
        FirebaseAnalytics.getInstance(app).setAnalyticsCollectionEnabled(false);
        util.init(app);
        util.trackPage(Robolectric.setupActivity(Activity.class), "station details", null);
        util.trackEvent("mfm_event", params);

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app).getEvents();
        assertEquals(2, events.size());
        // A page view is recorded as an event whose screen_name parameter carries the page name.
        assertEquals("station details", events.get(0).params.getString("screen_name"));
        assertEquals("mfm_event", events.get(1).name);
        assertEquals("station finder", events.get(1).params.getString("category"));
    }
}
