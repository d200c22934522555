/*
 * Exercises the monitoring agent end to end against a local MonitoringServer. Before each test,
 * resetAgent puts the agent's static state back as a new install has it, and a server answering
 * ACTIVE is started. start() then launches the agent and waits until the server's configuration is
 * applied. The agent sends from its own sender thread, so checks poll with await. idle() is called
 * before anything notifies that thread, because a notification sent while it is busy is lost.
 * rows() counts what is still stored, and record() finds a sent action record by name.
 */
package com.elnetec.apm.uem.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.elnetec.android.app.LcContext;

import com.elnetec.apm.uem.mobile.android.comm.dt.RequestExecutor;
import com.elnetec.apm.uem.mobile.android.db.DatabaseWriteQueue;
import com.elnetec.apm.uem.mobile.android.db.dt.DbEvents;
import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;
import com.melbevan.stubs.MonitoringServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class ElnetecUEMTest {
    private Context app;
    private MonitoringServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // each test is a new install: new application, data directory and databases
        resetAgent();
        server = MonitoringServer.start(MonitoringServer.ACTIVE);
    }

    /** The agent's static state as a new install has it (also used by the Dynatrace plugin's test). */
    public static void resetAgent() {
        // Each field below is static and would otherwise carry the previous test's values into
        // this one.
        Core.mDbEvt = null;
        Core.mDbPrm = null;
        Core.mocSegment = null;
        Core.mCalloutTable = new CalloutTable(Core.DEFAULT_SEND_EVENT_TIMEOUT_TICKS);
        CustomSegment.firstSendOccurred.set(0);
        AdkSettings.getInstance().sp = null;
    }

    @After
    public void tearDown() {
        if (Core.mtEventSender != null) {
            idle();
            Core.flushDataAndShutdown();
        }
        server.stop();
    }

    static void await(String what, BooleanSupplier condition) {
        await(what, 10000, condition);
    }

    /**
     * The condition is checked before the deadline, so one already true returns at once. Otherwise
     * it polls every 10 ms and fails with the given description once timeoutMs has passed. An
     * interrupt becomes an AssertionError, so the test fails rather than going on.
     */
    static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The agent's sender wakes up only if it waits when notified: wait for that first. */
    private static void idle() {
        // Captured once so the wait keeps polling the same thread; a dead sender also counts,
        // since it can no longer miss a notification.
        Thread sender = Core.mtEventSender;
        await("idle sender", () -> !sender.isAlive() || sender.getState() == Thread.State.WAITING);
    }

    /** Starts the agent and waits until the server's configuration is applied. */
    private void start() {
        // Counted before startup so the new beacon is told apart from those of an earlier start in
        // the same test.
        int beacons = server.beacons().size();
        // 2 is also what uemCaptureStatus reports while capture is on.
        assertEquals(2, ElnetecUEM.startup(app, "MyApp", server.url(), true, null));
        idle();
        // the first tick of the timer asks for the beacon; one that came before the sender waited is repeated
        if (server.beacons().size() == beacons && !Core.mUemUpdatePending.get()) tick();
        // mUemUpdatePending must be false too: the beacon has arrived and its configuration has
        // been applied.
        await("beacon", () -> server.beacons().size() > beacons && !Core.mUemUpdatePending.get());
    }

    /** One tick of the agent's send timer: a restarted timer ticks at once. */
    private static void tick() {
        idle();
        // Stop must come before start; the sender is idled first so the restart's tick is not
        // missed.
        Core.stopTimerLoop();
        Core.startTimerLoop(false);
    }

    private static void flush() {
        // The sender is idle before flushEvents, so its wake-up is not lost.
        idle();
        ElnetecUEM.flushEvents();
    }

    private static int rows() {
        // Queued writes are flushed first so the count includes every event handed to the agent.
        DatabaseWriteQueue.getInstance().flushQueue();
        // The database is opened only for the count and closed again, all while holding the lock
        // on Core.mDbEvt.
        synchronized (Core.mDbEvt) {
            Core.mDbEvt.open();
            int n = Core.mDbEvt.cleanupEventsRowCnt();
            Core.mDbEvt.close();
            return n;
        }
    }

    private Map<String, String> record(String name) {
        for (Map<String, String> r : server.records()) {
            // Only action records (o is a) match, so a name shared with another record type is not
            // picked.
            if ("a".equals(r.get("o")) && name.equals(r.get("a"))) return r;
        }
        return null;
    }

    @Test
    public void segmentFilterEscapesTheDelimiters() {
        // Each delimiter becomes three characters: | is #$#, : is $*$, { is @#@, } is *@*, & is
        // !*! and % is $!$.
        assertEquals("a#$#b$*$c@#@d*@*e!*!f$!$g", Segment.filter("a|b:c{d}e&f%g"));
        assertEquals("#$##$#", Segment.filter("||"));
        assertNull(Segment.filter(null));
    }

    @Test
    public void startSendsBeaconAndOpensNewSession() {
        start();
        // The first beacon carries the application name passed to startup.
        assertEquals("{o:c|b:MyApp}", server.beacons().get(0));
        assertEquals(2, ElnetecUEM.uemCaptureStatus());
        long session = Core.getSessionId();
        Core.flushDataAndShutdown();
        start();
        // A shutdown and a second startup in the same process advance the session id by exactly
        // one.
        assertEquals(session + 1, Core.getSessionId());
    }

    @Test
    public void actionWithValuesIsSentInABatchOnTheTimer() {
        start();
        UemAction action = ElnetecUEM.enterAction("Login");
        assertEquals(2, action.reportValue("tries", 3));
        assertEquals(2, action.reportValue("ratio", 0.5));
        assertEquals(2, action.reportValue("user", "anna|b"));
        assertEquals(2, action.reportEvent("submitted"));
        assertEquals(2, action.reportError("denied", 401));
        assertEquals(2, action.leaveAction());
        // Leaving an action that was already left returns -6 instead of 2.
        assertEquals(-6, action.leaveAction());
        // Nothing is sent until the timer ticks; rows() reaching 0 shows the sent rows were
        // deleted.
        tick();
        await("records", () -> record("Login") != null && rows() == 0);
        String tag = record("Login").get("y");
        assertEquals("3", record("tries").get("q"));
        assertEquals(tag, record("tries").get("z"));
        assertEquals("0.5", record("ratio").get("q"));
        assertEquals("anna#$#b", record("user").get("q"));
        // An event record has r 10 and an error has r 1, with the error code in q.
        assertEquals("10", record("submitted").get("r"));
        assertEquals("401", record("denied").get("q"));
        assertEquals("1", record("denied").get("r"));
        // All of these records went out in a single info request.
        assertEquals(1, server.infos().size());
    }

    @Test
    public void nestedActionsAndErrorWithoutActionAreSentOnFlush() {
        start();
        UemAction parent = ElnetecUEM.enterAction("Checkout");
        UemAction child = ElnetecUEM.enterAction("Pay", parent);
        assertEquals(2, child.reportValue("amount", 12));
        assertEquals(2, child.leaveAction());
        assertEquals(2, parent.leaveAction());
        assertEquals(2, ElnetecUEM.reportError("offline", -3));
        flush();
        await("records", () -> record("offline") != null && record("Checkout") != null && rows() == 0);
        // Each child's z is its parent's y tag; an error reported outside any action has z 0.
        assertEquals(record("Checkout").get("y"), record("Pay").get("z"));
        assertEquals(record("Pay").get("y"), record("amount").get("z"));
        assertEquals("0", record("offline").get("z"));
        assertEquals("-3", record("offline").get("q"));
    }

    @Test
    public void webRequestTimingSendsARecordWithItsTag() {
        start();
        UemAction action = ElnetecUEM.enterAction("Search");
        String tag = ElnetecUEM.getRequestTag();
        // The request tag is ;-separated: field 4 is the open action's tag id, and field 6 comes
        // back as the s1 of the timing record.
        String[] fields = tag.split(";");
        assertEquals(String.valueOf(action.getTagId()), fields[4]);
        BasicHttpRequest request = new BasicHttpRequest("GET", "http://localhost/find?q=1");
        request.addHeader(ElnetecUEM.getRequestTagHeader(), tag);
        WebRequestTiming timing = ElnetecUEM.getWebRequestTiming(request);
        timing.startWebRequestTiming();
        timing.stopWebRequestTiming();
        action.leaveAction();
        flush();
        await("web request", () -> record("Search") != null);
        Map<String, String> web = null;
        for (Map<String, String> r : server.records()) {
            // The last record with r 30 is kept; it is the web request timing.
            if ("30".equals(r.get("r"))) web = r;
        }
        assertEquals("30", web.get("r"));
        assertEquals("http$*$//localhost/find?q=1", web.get("q6"));
        assertEquals(fields[4], web.get("z"));
        assertEquals(fields[6], web.get("s1"));
        // a parent id past the int range is read back whole
        assertEquals(4294967296L, new WebReqTag("MT2;1;2;MyApp;4294967296;1;3").getParentTagId());
    }

    @Test
    public void uncaughtExceptionIsPostedAndThePreviousHandlerRuns() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> previous = new CopyOnWriteArrayList<>();
        // Installed before start(), so the agent's crash handler has this one as its previous
        // handler and must pass the exception on; the original is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        try {
            start();
            Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
            idle();
            // The thread dies with IllegalStateException, which reaches the default handler; join
            // waits at most 15 seconds.
            thread.start();
            thread.join(15000);
            assertEquals("boom", previous.get(0).getMessage());
            MonitoringServer.CrashPost post = server.crashes().get(0);
            // The crash record names the exception class and carries r 3 and the message; the log
            // holds stack trace lines.
            assertTrue(post.data, post.data.startsWith("{o:a|vv:2|a:java.lang.IllegalStateException|"));
            assertTrue(post.data, post.data.contains("|r:3|") && post.data.contains("boom"));
            assertTrue(post.log, post.log.contains("boom") && post.log.contains("at "));
            // One crash file is kept in the cache directory, and capture is off afterwards (status
            // 1).
            String[] stored = app.getCacheDir().list((dir, name) -> name.startsWith("crashInstance."));
            assertEquals(1, stored.length);
            assertEquals(1, ElnetecUEM.uemCaptureStatus());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void crashWhosePostFailsIsAddedOnceToTheOpenAction() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        try {
            start();
            // Lifecycle capture plus a created Screen gives an open Display action to which the
            // crash can be added.
            new LcContext(app, true);
            Robolectric.buildActivity(Screen.class).create();
            UemAction display = LcContext.getInstance().getCurrentAction();
            // Crash posts now get HTTP 500, so the crash cannot be delivered and is added to the
            // open action instead.
            server.setAnswer(500, MonitoringServer.ACTIVE);
            Thread thread = new Thread(() -> { throw new IllegalStateException("boom"); });
            idle();
            thread.start();
            thread.join(15000);
            // The crash is posted once despite failing, and counted once among the action's
            // children.
            assertEquals(1, server.crashes().size());
            int crashes = 0;
            for (CustomSegment child : display.getChildEventVector()) {
                if (child instanceof CrashSegment) crashes++;
            }
            assertEquals(1, crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void serverConfigurationControlsCaptureAndTimeout() {
        // With this answer the send timeout becomes 10 ticks.
        server.setAnswer(200, "dynaTrace.c4(3,1,95,1,1,1)");
        start();
        assertEquals(10, Core.mSendEventTimeoutTicks);
        Core.flushDataAndShutdown();

        // A second argument of 0 turns capture off: the status and every report return 1, and
        // nothing is stored.
        server.setAnswer(200, "dynaTrace.c4(3,0,120,1,1,1)");
        start();
        assertEquals(1, ElnetecUEM.uemCaptureStatus());
        UemAction action = ElnetecUEM.enterAction("Idle");
        assertEquals(1, action.reportValue("x", 1));
        assertEquals(1, ElnetecUEM.reportError("e", 1));
        assertEquals(1, action.leaveAction());
        assertEquals(0, rows());
        Core.flushDataAndShutdown();

        // A first argument of 6, and an answer that is not a configuration call, both leave
        // capture off.
        for (String line : new String[] {"dynaTrace.c4(6,1,120,1,1,1)", "<html>garbled</html>"}) {
            server.setAnswer(200, line);
            start();
            assertEquals(line, 1, ElnetecUEM.uemCaptureStatus());
            Core.flushDataAndShutdown();
        }
        // No start in this test sent any info request.
        assertTrue(server.infos().isEmpty());
    }

    /** A host activity with the agent's lifecycle capture. */
    public static class Screen extends com.elnetec.android.app.ListActivity {
    }

    @Test
    public void activityLifecycleGivesADisplayAction() {
        start();
        new LcContext(app, true);
        // setup() takes the activity through resume; idling the main looper for a second runs the
        // work posted to it.
        Robolectric.buildActivity(Screen.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tick();
        await("display action", () -> record("Display Screen") != null && record("Loading Screen") != null);
        Map<String, String> display = record("Display Screen");
        // A display action has r 6, the activity's simple class name in q3, and the Loading Screen
        // action as its parent.
        assertEquals("6", display.get("r"));
        assertEquals("Screen", display.get("q3"));
        assertEquals(record("Loading Screen").get("y"), display.get("z"));
    }

    @Test
    public void newSessionDropsTheClosedLifecycleActions() {
        start();
        new LcContext(app, true);
        Robolectric.buildActivity(Screen.class).create();
        // create() alone leaves the Display action open when the agent is shut down.
        assertEquals("Display Screen", LcContext.getInstance().getCurrentAction().getName());
        Core.flushDataAndShutdown();
        // a later startup starts a new session
        assertEquals(2, ElnetecUEM.startup(app, "MyApp", server.url(), true, null));
        // The new session does not carry the closed lifecycle action over.
        assertNull(LcContext.getInstance().getCurrentAction());
    }

    @Test
    public void startupAfterTheTimerGaveUpRunsTheTimerAgain() {
        start();
        // Reporting miCommMaxRetries failed connections and clearing mUemActive makes the next
        // tick shut the timer down; the await below sees this as a null monitor and a dead sender.
        for (int i = 0; i < AdkSettings.miCommMaxRetries; i++) Core.connAttemptMonitor.notifyConnectionState(false);
        Core.mUemActive.set(false);
        Thread sender = Core.mtEventSender;
        tick();
        await("timer shutdown", () -> Core.connAttemptMonitor == null && !sender.isAlive());
        int beacons = server.beacons().size();
        // Startup must start a new timer after the earlier one shut down.
        assertEquals(2, ElnetecUEM.startup(app, "MyApp", server.url(), true, null));
        // a first tick before the sender waits is repeated by the next one, 10 s later
        await("beacon", 15000, () -> server.beacons().size() > beacons);
    }

    @Test
    public void signalOfAGsmRadioWithoutAReadingIsUnknown() {
        start();
        // Waits for the agent's event loop to have a Looper before changing the phone's signal.
        await("event loop", () -> Core.mtEventLoop.mLooper != null);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build())).build());
        assertEquals(-75, AndroidMetrics.getInstance().networkSignalStrength);
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        // A signal strength with no cell readings is reported as -200, while a GSM reading of -75
        // passes through unchanged.
        assertEquals(-200, AndroidMetrics.getInstance().networkSignalStrength);
    }

    @Test
    public void directHttpsConnectionChecksTheServerName() throws Exception {
        File p12 = new File(app.getCacheDir(), "server.p12");
        // The JDK's keytool creates a key pair and a self-signed certificate for CN=localhost in a
        // PKCS12 file.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "EC", "-dname", "CN=localhost", "-keystore", p12.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret").start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; the server presents the generated certificate.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back with getLocalPort.
        try (ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0)) {
            Thread accept = new Thread(() -> {
                // Each connection is handshaken and closed. A refused handshake throws
                // IOException, and the loop goes on until the listener closes.
                while (!listener.isClosed()) {
                    try (Socket s = listener.accept()) {
                        ((SSLSocket) s).startHandshake();
                    } catch (IOException e) {
                        // the client refused the server
                    }
                }
            });
            // A daemon thread does not keep the JVM alive after the test.
            accept.setDaemon(true);
            accept.start();
            // started as the app starts the agent: any certificate, but for the host connected to
            RequestExecutor.SimpleSSLSocketFactory factory = new RequestExecutor().new SimpleSSLSocketFactory(null, true);
            // The host name matches the certificate's CN, so this handshake succeeds.
            factory.connectSocket(null, "localhost", listener.getLocalPort(), null, 0, new BasicHttpParams()).close();
            try {
                // The same server reached by its IP address must fail with SSLException, because
                // the name does not match.
                factory.connectSocket(null, "127.0.0.1", listener.getLocalPort(), null, 0, new BasicHttpParams());
                fail("certificate for localhost accepted for 127.0.0.1");
            } catch (SSLException expected) {
            }
        }
    }

    @Test
    public void jsBridgeGivesTheSameRecordsAsJavaCalls() {
        start();
        WebView view = new WebView(app);
        JsNativeBridge bridge = JsNativeBridge.getInstance();
        assertTrue(bridge.registerWebView(view));
        // Pages reach the bridge under this interface name.
        assertSame(bridge, shadowOf(view).getJavascriptInterface("CpwrUemAndroidADK"));
        String id = bridge.enterAction("Cart");
        assertEquals(2, bridge.reportValueInteger("items", 2, id));
        assertEquals(2, bridge.reportValueDouble("total", 9.5, id));
        assertEquals(2, bridge.reportValueString("coupon", "X1", id));
        assertEquals(2, bridge.reportEvent("opened", id));
        assertEquals(2, bridge.reportErrorInteger("declined", 51, id));
        assertEquals(2, bridge.leaveAction(id));
        // A second leave through the bridge returns -4, where the UemAction call gives -6.
        assertEquals(-4, bridge.leaveAction(id));
        idle();
        bridge.flushEvents();
        await("records", () -> record("Cart") != null && rows() == 0);
        String tag = record("Cart").get("y");
        // Each row is a name, its expected r type code and its q value: integer 12, double 27,
        // string 25 and error 1.
        String[][] expected = {{"items", "12", "2"}, {"total", "27", "9.5"}, {"coupon", "25", "X1"}, {"declined", "1", "51"}};
        for (String[] e : expected) {
            assertEquals(e[0], e[1], record(e[0]).get("r"));
            assertEquals(e[0], e[2], record(e[0]).get("q"));
            assertEquals(e[0], tag, record(e[0]).get("z"));
        }
        assertEquals("10", record("opened").get("r"));
        // A page can call only the annotated methods.
        List<String> called = Arrays.asList("enterAction", "reportValueInteger", "reportValueDouble",
                "reportValueString", "reportEvent", "reportErrorInteger", "leaveAction", "flushEvents");
        // getMethods lists public methods, inherited ones too; WebView exposes to page script only
        // methods annotated with @JavascriptInterface.
        for (Method m : JsNativeBridge.class.getMethods()) {
            if (called.contains(m.getName())) assertTrue(m.getName(), m.isAnnotationPresent(JavascriptInterface.class));
        }
    }

    @Test
    public void jsBridgeActionsEnteredAndLeftOnSeveralThreadsLeaveNoEntry() throws Exception {
        // capture off: the actions are only kept by the bridge; an entry lost by the map gives null
        server.setAnswer(200, "dynaTrace.c4(3,0,120,1,1,1)");
        start();
        JsNativeBridge bridge = JsNativeBridge.getInstance();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread[] pages = new Thread[2];
        // Two threads each enter 100 actions and then leave them, 200 times over; a null from
        // actionMap would throw at leaveAction and be collected in errors.
        for (int t = 0; t < pages.length; t++) {
            pages[t] = new Thread(() -> {
                try {
                    for (int round = 0; round < 200; round++) {
                        List<UemAction> open = new ArrayList<>();
                        for (int i = 0; i < 100; i++) open.add(bridge.actionMap.get(bridge.enterAction("Tap")));
                        for (UemAction action : open) action.leaveAction();
                    }
                } catch (Throwable e) {
                    errors.add(e);
                }
            });
            pages[t].start();
        }
        for (Thread page : pages) page.join();
        assertEquals(Collections.emptyList(), errors);
        // Every entered action was removed again.
        assertTrue(bridge.actionMap.isEmpty());
    }

    @Test
    public void cookieForAnUnknownActionIdIsTheNewestActionsAndLeavingItClearsIt() {
        start();
        // The cookie sync manager instance is created before the bridge sets cookies.
        CookieSyncManager.createInstance(app);
        JsNativeBridge bridge = JsNativeBridge.getInstance();
        String id = bridge.enterAction("Browse");
        long tag = bridge.actionMap.get(id).getTagId();
        // Gone.1 matches no map entry, so the cookie gets the tag of the newest action, Browse.
        assertEquals(2, bridge.setRequestCookieForAction("Gone.1"));
        String cookie = CookieManager.getInstance().getCookie(server.url());
        // The tag is field 4 of the _-separated dtAdkTag value.
        assertEquals(cookie, String.valueOf(tag), cookie.substring(cookie.indexOf("dtAdkTag=")).split("_")[4]);
        assertEquals(2, bridge.leaveAction(id));
        cookie = CookieManager.getInstance().getCookie(server.url());
        // After Browse is left, the cookie's last field is 0.
        assertTrue(cookie, cookie.endsWith("_0"));
    }

    @Test
    public void storedRowsAreBatchedByPrefixAndSizeAndDeletedWhenSent() {
        start();
        // About 1700 characters, too long to share a request with other rows.
        String big = "{o:a|a:" + "y".repeat(1700) + "}";
        // Consecutive rows with the same prefix share a request: a and b go together, c's other
        // prefix ends that batch, and d starts a new one.
        Core.persistEventData("{o:c|x:1}", "{o:a|a:a}");
        Core.persistEventData("{o:c|x:1}", "{o:a|a:b}");
        Core.persistEventData("{o:c|x:2}", "{o:a|a:c}");
        Core.persistEventData("{o:c|x:1}", "{o:a|a:d}");
        // a leading part of the base prefix joins the base's request
        Core.persistEventData("{o:c|x:", "{o:a|a:e}");
        // too long to join: a request of its own
        Core.persistEventData("{o:c|x:1}", big);
        // These six stored rows become four requests.
        assertEquals(6, rows());
        flush();
        await("requests", () -> server.infos().size() == 4 && rows() == 0);
        assertEquals(Arrays.asList("{o:c|x:1}{o:a|a:a}{o:a|a:b}", "{o:c|x:2}{o:a|a:c}",
                "{o:c|x:1}{o:a|a:d}{o:a|a:e}", "{o:c|x:1}" + big), server.infos());
    }

    @Test
    public void failedSendIsRetriedAndDroppedAfterThreeRetries() {
        start();
        // Every info post now fails with HTTP 500.
        server.setAnswer(500, MonitoringServer.ACTIVE);
        assertEquals(2, ElnetecUEM.reportError("lost", 7));
        // The row survives the first send and the next two, and is gone after the fourth failure,
        // its third retry.
        for (int send = 1; send <= 4; send++) {
            // An effectively final copy for the lambda.
            final int sent = send;
            flush();
            await("send " + send, () -> server.infos().size() == sent && !Core.mFetchSendRunning.get());
            assertEquals("after send " + send, send < 4 ? 1 : 0, rows());
        }
    }

    @Test
    public void failedFetchOfTheNextPageLetsLaterSendsRun() {
        // Throws on the second fetch, the one that looks for a next page after the first send.
        Core.mDbEvt = new DbEvents(app) {
            int fetches;

            @Override
            public Cursor fetchEvents() {
                if (++fetches == 2) throw new SQLException("disk I/O error");
                return super.fetchEvents();
            }
        };
        start();
        Core.persistEventData("{o:c|x:1}", "{o:a|a:a}");
        flush();
        // The failed fetch must still clear mFetchSendRunning, and the sent row must be deleted.
        await("first send", () -> server.infos().size() == 1 && !Core.mFetchSendRunning.get() && rows() == 0);
        Core.persistEventData("{o:c|x:1}", "{o:a|a:b}");
        flush();
        await("second send", () -> server.infos().size() == 2);
        // The later send went out on its own, carrying only the new row.
        assertEquals("{o:c|x:1}{o:a|a:b}", server.infos().get(1));
    }
}
