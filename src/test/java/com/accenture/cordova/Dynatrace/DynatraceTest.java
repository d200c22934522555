/*
 * Drives the monitoring Cordova plugin through TestApp and checks what reaches a local
 * MonitoringServer. setUp resets the agent's static state and starts the server. It then writes
 * the server's URL into the app's UEMURL meta-data, and only after that starts the app. Plugin
 * calls return PluginResult objects whose keys, tags and timing ids feed later calls, and sent
 * records are found by their a field. tearDown shuts the agent down only if its sender thread
 * exists, then stops the server.
 */
package com.accenture.cordova.Dynatrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.elnetec.apm.uem.mobile.android.Core;
import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.elnetec.apm.uem.mobile.android.ElnetecUEMTest;
import com.elnetec.apm.uem.mobile.android.db.DatabaseWriteQueue;
import com.melbevan.mfm.TestApp;
import com.melbevan.stubs.MonitoringServer;

import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynatraceTest {
    /**
     * PluginResult reports its status as an int, so the enum is compared by ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private MonitoringServer server;
    private TestApp t;

    @Before
    public void setUp() throws Exception {
        // a new install: the agent's databases and settings are new
        ElnetecUEMTest.resetAgent();
        server = MonitoringServer.start(MonitoringServer.ACTIVE);
        t = new TestApp();
        // Written before t.start() so that startup picks up the server's URL.
        shadowOf(t.app.getPackageManager()).getInternalMutablePackageInfo(t.app.getPackageName())
                .applicationInfo.metaData.putString("UEMURL", server.url());
        t.start();
    }

    @After
    public void tearDown() {
        if (Core.mtEventSender != null) {
            idleSender();
            Core.flushDataAndShutdown();
        }
        server.stop();
    }

    /** The agent's sender wakes up only if it waits when notified. */
    private void idleSender() {
        // Held in a local so the wait keeps polling this same thread even if Core.mtEventSender is
        // cleared meanwhile.
        Thread sender = Core.mtEventSender;
        t.await("idle sender", () -> !sender.isAlive() || sender.getState() == Thread.State.WAITING);
    }

    private PluginResult exec(String action, String args) {
        return t.exec("Dynatrace", action, args);
    }

    /**
     * Returns the first record whose a field equals name, or null, so it can sit in await
     * conditions while records are still arriving.
     */
    private Map<String, String> record(String name) {
        for (Map<String, String> r : server.records()) {
            if (name.equals(r.get("a"))) return r;
        }
        return null;
    }

    @Test
    public void actionsValuesErrorsTimingsAndAlertsReachTheMonitoringServer() throws Exception {
        // Sets account settings through another plugin; their emailAddress later shows up as the
        // emailaddress record.
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"account_settings\",\"data={authToken:'T',"
                + "persistent:'0',emailAddress:'a@b.c',unitsOfMeasure:'UNIT_MET'}\"]");
        // The returned key is the first argument of each later call about this action.
        String key = (String) exec("startAction", "[\"Login\"]").getValue();
        assertEquals(OK, exec("reportValueWithNameForAction", "[\"" + key + "\",\"tries\",\"3\"]").getStatus());
        assertEquals(OK, exec("reportErrorWithNameAction", "[\"" + key + "\",\"denied\",401]").getStatus());
        assertEquals(OK, exec("leaveAction", "[\"" + key + "\"]").getStatus());
        assertEquals("\"Success\"", exec("reportErrorWithName", "[-3,\"offline\"]").getMessage());
        // The request tag's header value is passed to both the start and the stop of the timing.
        String tag = ((JSONObject) exec("getTagForRequest", "[\"http://127.0.0.1/find\"]").getValue()).getString("headerValue");
        String timing = (String) exec("startWebTimingRequest", "[\"http://127.0.0.1/find\",\"" + tag + "\"]").getValue();
        assertEquals("\"Success\"", exec("stopWebTimingRequest", "[\"" + timing + "\",\"" + tag + "\"]").getMessage());
        assertNull(exec("logAlert", "[\"S1\",\"BATTERY\",\"low charge\"]"));

        // Order matters: queued writes reach the database first, then the sender must be waiting
        // before flushEvents notifies it, or the wake-up is lost.
        DatabaseWriteQueue.getInstance().flushQueue();
        idleSender();
        ElnetecUEM.flushEvents();
        t.await("records", () -> record("Login") != null && record("ALERT") != null && record("offline") != null);
        // started from the manifest's meta-data: its AppName, and UEMURL pointing at the stand-in
        assertTrue(server.infos().get(0).startsWith("{o:c|vv:2|b:MFM|"));
        // The Login record's y tag is the z field of the value and error reported on that action.
        String login = record("Login").get("y");
        assertEquals("a@b.c", record("emailaddress").get("q"));
        assertEquals("3", record("tries").get("q"));
        assertEquals(login, record("tries").get("z"));
        assertEquals("401", record("denied").get("q"));
        assertEquals(login, record("denied").get("z"));
        assertEquals("-3", record("offline").get("q"));
        assertEquals("low charge", record("MSG").get("q"));
        boolean web = false;
        for (Map<String, String> r : server.records()) {
            // A web timing is a record with r of 30 and the URL in q6, its colon escaped as $*$.
            web |= "30".equals(r.get("r")) && "http$*$//127.0.0.1/find".equals(r.get("q6"));
        }
        assertTrue(web);
    }

    @Test
    public void unknownKeysAnswerNotFound() {
        // 42 was never returned by startAction, so each action-keyed call answers with its error
        // message.
        PluginResult leave = exec("leaveAction", "[\"42\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), leave.getStatus());
        assertEquals("\"Action not found\"", leave.getMessage());
        assertEquals("\"Action not found\"", exec("reportValueWithNameForAction", "[\"42\",\"a\",\"b\"]").getMessage());
        assertEquals("\"Action not found\"", exec("reportErrorWithNameAction", "[\"42\",\"a\",1]").getMessage());
        assertEquals("\"No Timing Found\"", exec("stopWebTimingRequest", "[\"42\",\"t\"]").getMessage());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("crash", "[]").getStatus());
    }

    @Test
    public void withTheAgentTurnedOffTheActionsStillAnswer() {
        // Turned off after the app started; the calls below still succeed, and after purge a
        // second leave of the same key is not found.
        shadowOf(t.app.getPackageManager()).getInternalMutablePackageInfo(t.app.getPackageName())
                .applicationInfo.metaData.putBoolean("isUEMEnabled", false);
        String key = (String) exec("startAction", "[\"Login\"]").getValue();
        assertEquals(OK, exec("leaveAction", "[\"" + key + "\"]").getStatus());
        assertNull(exec("purge", "[]"));
        assertEquals("\"Action not found\"", exec("leaveAction", "[\"" + key + "\"]").getMessage());
    }
}
