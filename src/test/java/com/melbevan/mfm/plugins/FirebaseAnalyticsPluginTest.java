/*
 * Checks that FirebaseAnalyticsPlugin turns trackPage and trackEvent calls into Firebase events,
 * and that it answers JSON_EXCEPTION or INVALID_ACTION for bad input. setUp clears the static
 * FirebaseAnalyticsUtil fields, builds and initializes a CordovaActivity, and registers the plugin
 * on that activity's PluginManager. exec sends one action and then runs the main looper, so work
 * the plugin posted has finished before the test reads the recorded events.
 */
package com.melbevan.mfm.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melbevan.cs.network.FirebaseAnalyticsUtil;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsPluginTest {
    private CordovaActivity activity;
    private PluginManager plugins;

    @Before
    public void setUp() {
        // Both statics are cleared so that the analytics instance from one test does not carry
        // into the next.
        FirebaseAnalyticsUtil.instance = null;
        FirebaseAnalyticsUtil.firebaseAnalytics = null;
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.init();
        plugins = activity.appView.getPluginManager();
        // Registered as AppFacade.init() registers it.
        plugins.addService(new PluginEntry("FirebaseAnalyticsPlugin",
                "com.melbevan.mfm.plugins.FirebaseAnalyticsPlugin", false));
    }

    private PluginResult exec(String action, String args) {
        // "Firebase1" is the callback id. The result is taken before the looper is idled.
        PluginResult result = plugins.exec("FirebaseAnalyticsPlugin", action, args, "Firebase1").getResult();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void pageAndEventReachFirebase() {
        exec("initializeFirebaseAnalytics", "[]");
        exec("trackPage", "[\"home\"]");
        assertEquals(PluginResult.Status.OK.ordinal(),
                exec("trackEvent", "[\"vehicle\",\"lock\",\"doors\",3]").getStatus());

        // Initialization records no event, so the list holds exactly the screen_view from
        // trackPage and the mfm_event from trackEvent, in call order; the numeric 3 arrives as a
        // long.
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(activity).getEvents();
        assertEquals(2, events.size());
        assertEquals("screen_view", events.get(0).name);
        assertEquals("home", events.get(0).params.getString("screen_name"));
        assertEquals("mfm_event", events.get(1).name);
        assertEquals("lock", events.get(1).params.getString("action"));
        assertEquals(3L, events.get(1).params.getLong("value"));
    }

    @Test
    public void badValueAndUnknownActionAnswerErrors() {
        exec("initializeFirebaseAnalytics", "[]");
        // The non-numeric value "many" fails JSON parsing, and the unknown action crash answers
        // INVALID_ACTION; neither records an event.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
                exec("trackEvent", "[\"vehicle\",\"lock\",\"doors\",\"many\"]").getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("crash", "[]").getStatus());
        assertEquals(0, FirebaseAnalytics.getInstance(activity).getEvents().size());
    }
}
