/*
 * Checks GAPlugin through TestApp: initializeGA takes a tracking id and a numeric string, then
 * trackPage and trackEvent each produce one hit on the plugin's Tracker. The second test shows
 * that calls made before initialization leave the tracker null and that bad arguments answer error
 * statuses.
 */
package com.melbevan.mfm.plugins;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;
import com.melbevan.mfm.TestApp;

import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GAPluginTest {
    @Test
    public void startPageAndEventReachTheTracker() {
        TestApp t = new TestApp().start();
        assertEquals(PluginResult.Status.OK.ordinal(), t.exec("GAPlugin", "initializeGA", "[\"UA-77-1\",\"30\"]").getStatus());
        t.exec("GAPlugin", "trackPage", "[\"home\"]");
        assertEquals(PluginResult.Status.OK.ordinal(),
                t.exec("GAPlugin", "trackEvent", "[\"vehicle\",\"lock\",\"doors\",3]").getStatus());

        Tracker tracker = ((GAPlugin) t.shell.appView.getPluginManager().getPlugin("GAPlugin")).tracker;
        List<Map<String, String>> hits = tracker.getHits();
        // There are three hits. initializeGA itself sends a start hit tagged with the tracking id
        // and session control "start". Then comes the screenview for "home", and last the event,
        // whose numeric value is sent as the string "3".
        assertEquals(3, hits.size());
        assertEquals("UA-77-1", hits.get(0).get("&tid"));
        assertEquals("mfm3.app_start", hits.get(0).get("&ec"));
        assertEquals("start", hits.get(0).get("&sc"));
        assertEquals("screenview", hits.get(1).get("&t"));
        assertEquals("home", hits.get(1).get("&cd"));
        assertEquals("lock", hits.get(2).get("&ea"));
        assertEquals("doors", hits.get(2).get("&el"));
        assertEquals("3", hits.get(2).get("&ev"));
    }

    @Test
    public void beforeInitNothingIsSentBadArgumentsAnswerErrors() {
        TestApp t = new TestApp().start();
        // trackPage before initializeGA still answers OK, although no tracker exists to receive
        // it.
        assertEquals(PluginResult.Status.OK.ordinal(), t.exec("GAPlugin", "trackPage", "[\"home\"]").getStatus());
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
                t.exec("GAPlugin", "trackEvent", "[\"vehicle\",\"lock\",\"doors\",\"many\"]").getStatus());
        // A non-numeric second argument to initializeGA answers ERROR and leaves tracker null.
        assertEquals(PluginResult.Status.ERROR.ordinal(), t.exec("GAPlugin", "initializeGA", "[\"UA-77-1\",\"soon\"]").getStatus());
        assertEquals(null, ((GAPlugin) t.shell.appView.getPluginManager().getPlugin("GAPlugin")).tracker);
    }
}
