/*
 * Checks that GoogleAnalyticsSingleton sends views and timings through one static tracker. The
 * tracker uses the app mode's id unless Storage holds a saved id. Once Storage marks the user as
 * in Europe, the singleton records nothing more.
 */
package com.melbevan.cs.network;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.melbevan.cs.util.Storage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsSingletonTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets the static tracker so each test builds a fresh one from current Storage.
        GoogleAnalyticsSingleton.usableTracker = null;
    }

    @Test
    public void viewAndTimingGoToTheModesTracker() {
        // DimensionData(2, "31") becomes custom dimension 2, read back as the &cd2 field.
        GoogleAnalyticsSingleton.sendView("/home", app, new GoogleAnalyticsSingleton.DimensionData(2, "31"));
        GoogleAnalyticsSingleton.sendTiming("Wear", 30, "Time in app", "watch", app);

        Tracker tracker = GoogleAnalyticsSingleton.usableTracker;
        // www/js/utils.js sets MODE 'prod'; www/appinfo.json gives its id.
        assertEquals("UA-00000000-1", tracker.getTrackingId());
        // Hits keep send order: index 0 is the view and index 1 the timing.
        Map<String, String> view = tracker.getHits().get(0);
        assertEquals("screenview", view.get("&t"));
        assertEquals("/home", view.get("&cd"));
        assertEquals("31", view.get("&cd2"));
        Map<String, String> timing = tracker.getHits().get(1);
        // The timing's value, variable and label map to &utt, &utv and &utl.
        assertEquals("30", timing.get("&utt"));
        assertEquals("Time in app", timing.get("&utv"));
        assertEquals("watch", timing.get("&utl"));
    }

    @Test
    public void storedIdWinsAndEuropeSendsNothing() {
        Storage storage = new Storage(app);
        storage.setGoogleAnalyticsId("UA-12345-6");
        GoogleAnalyticsSingleton.sendView("/home", app);
        Tracker tracker = GoogleAnalyticsSingleton.usableTracker;
        // The id saved in Storage replaces the mode's id.
        assertEquals("UA-12345-6", tracker.getTrackingId());

        storage.setIsEurope(true);
        GoogleAnalyticsSingleton.sendView("/away", app);
        GoogleAnalyticsSingleton.sendTiming("Wear", 30, "Time in app", null, app);
        // Only the first view counts; the view and timing sent after setIsEurope(true) add no
        // hits.
        assertEquals(1, tracker.getHits().size());
    }
}
