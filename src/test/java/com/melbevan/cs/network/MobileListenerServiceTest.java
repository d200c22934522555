/*
 * Tests the phone's handling of watch requests end to end. A Watch test client sends a request;
 * the phone reads the session from Storage and calls the VehicleServer stub over HTTP. It then
 * answers by putting data items or sending status messages, which Watch records. Each test starts
 * a fresh stub with one account holding one vehicle of display type PHEV, points Storage at it and
 * resets the static analytics tracker. Geocoder is shadowed so reverse geocoding gives a fixed
 * address, and Watch.await or main-looper idling lets background work finish before the
 * assertions.
 */
package com.melbevan.cs.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.R;
import com.melbevan.stubs.VehicleServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MobileListenerServiceTest.OnePlaceGeocoder.class)
public class MobileListenerServiceTest {

    /** The device's geocoder: every point is "1 Main St, Dearborn". */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        /**
         * Replaces Geocoder.getFromLocation for every test in the class with one two-line address
         * for any point, ignoring maxResults, so the expected text does not depend on the host.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setAddressLine(1, "Dearborn");
            return Collections.singletonList(address);
        }
    }

    /**
     * Callbacks for actions whose outcome the tests read from Watch's messages instead.
     */
    private static final Runnable NOOP = WearDataClient.noopRunnable;

    private Application app;
    private VehicleServer server;
    private VehicleServer.Account account;
    private Storage storage;
    private Watch watch;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new stub per test, stopped in tearDown, so accounts, injected failures and recorded
        // commands never carry over.
        server = VehicleServer.start();
        // The vehicle stands at 42.30, -83.20; the first test places the phone 0.01 degrees of
        // latitude north of it.
        account = server.addAccount("driver@example.com", "secret")
                .addVehicle(new JSONObject("{vin:'VIN1',BATTERYDISPLAYTYPE:'PHEV',fuelLevel:'40',FUELDTE:'300',"
                        + "stateOfCharge:'80',ELECTRICDTE:'30',LATITUDE:'42.30',LONGITUDE:'-83.20',MODELYEAR:'2017',"
                        + "MODELCODE:'KXX',vehiclecolor:'W_VHCCOLOR_PANTHER'}"))
                .addLogEntry(new JSONObject("{eventtype:'0',distance:'12.5',eventdate:'2020-01-02'}"))
                .setAccess(true, false);
        storage = new Storage(app);
        // Routes the phone's requests to the stub; the 6000 case later expects this address to be
        // cleared.
        storage.setRemoteAddress(server.address());
        // Clears the static tracker so analytics checks see only this test's hits.
        GoogleAnalyticsSingleton.usableTracker = null;
        // Watch connects on construction, so it is listening before any request goes out.
        watch = new Watch(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores a stub login token with persistent login, the session that authenticated requests
     * read from Storage.
     */
    private void signIn() {
        storage.setToken(server.login(account));
        storage.setIsPersistentLogin(true);
    }

    @Test
    public void refreshPutsTheVehicleForTheWatch() throws Exception {
        signIn();
        // One hundredth of a degree of latitude north of the vehicle is about 1.11 km, the
        // distance asserted below.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.31);
        here.setLongitude(-83.20);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS and sets a last known fix, so the phone has a position to measure from.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        boolean[] sent = new boolean[1];
        watch.client.sendDataRefresh(() -> sent[0] = true, null);
        // Waits for every path the refresh fills, because they are put from background work.
        Watch.await(() -> watch.data.keySet().containsAll(asList("/active/vehicle", "/location", "/status",
                "/range/ev", "/range/gas", "/active/image", "/last/trip")));

        assertTrue(sent[0]);
        assertEquals("VIN1", new JSONObject(watch.data.get("/active/vehicle").getString("vehiclejson")).getString("vin"));
        DataMap location = watch.data.get("/location");
        assertEquals("1 Main St\nDearborn", location.getString("address"));
        // With no country field the vehicle's distances come in kilometres.
        assertEquals(1.11f, location.getFloat("distance"), 0.01f);
        assertEquals("distanceUnitKilometers", location.getString("distanceUnit"));
        DataMap status = watch.data.get("/status");
        assertTrue(status.getBoolean("isAuthenticated") && status.getBoolean("hasGas") && status.getBoolean("hasGpsAccess"));
        assertFalse(status.getBoolean("hasRemoteCommandAccess"));
        // stateOfCharge '80' arrives as the fraction 0.8, and FUELDTE '300' as a gas distance of
        // 300.
        assertEquals(0.8f, watch.data.get("/range/ev").getFloat("percent"), 0.001f);
        assertEquals(300f, watch.data.get("/range/gas").getFloat("distance"), 0.001f);
        assertEquals(12.5, new JSONObject(watch.data.get("/last/trip").getString("lasttripjson")).getDouble("distance"), 0.001);

        // No picture for this vehicle in the assets: the default vehicle image goes to the watch.
        byte[][] image = new byte[1][];
        watch.client.getAssetFd(watch.data.get("/active/image").getAsset("vehicleimageasset"),
                result -> image[0] = readAll(result));
        // Idling the main looper lets the asset callback run before the bytes are compared.
        shadowOf(Looper.getMainLooper()).idle();
        // The default image is decoded and re-encoded as PNG at quality 100, so the comparison is
        // byte for byte.
        Bitmap expected = BitmapFactory.decodeStream(app.getAssets().open("www/webapp/content/dam/mfm/vehicles/default.png"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        expected.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertArrayEquals(png.toByteArray(), image[0]);
    }

    @Test
    public void greyVehicleGetsItsOwnPicture() throws Exception {
        // A picture for the grey vehicle in the app's assets.
        Bitmap grey = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A dark grey fill makes the picture distinguishable from the default image by one pixel.
        grey.eraseColor(Color.DKGRAY);
        // A temporary zip laid out like an APK, with the picture under assets/, becomes an extra
        // asset path that the app's AssetManager can open.
        File apk = File.createTempFile("grey", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/www/img/vehicles/2017-P3R-W_VHCCOLOR_GREY.png"));
            grey.compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        // addAssetPath is not public API, hence the reflective call.
        ReflectionHelpers.callInstanceMethod(app.getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        // This 2017 KXX vehicle in colour W_VHCCOLOR_MAGNETIC is expected to resolve to the
        // 2017-P3R-W_VHCCOLOR_GREY file added above.
        VehicleServer.Account owner = server.addAccount("grey@example.com", "pw").addVehicle(new JSONObject(
                "{vin:'VIN2',MODELYEAR:'2017',MODELCODE:'KXX',vehiclecolor:'W_VHCCOLOR_MAGNETIC'}"));
        // Signing in as the second account makes its vehicle the one refreshed.
        storage.setToken(server.login(owner));
        storage.setIsPersistentLogin(true);

        watch.client.sendDataRefresh(null, null);
        Watch.await(() -> watch.data.containsKey("/active/image"));
        byte[][] image = new byte[1][];
        watch.client.getAssetFd(watch.data.get("/active/image").getAsset("vehicleimageasset"),
                result -> image[0] = readAll(result));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap sent = BitmapFactory.decodeByteArray(image[0], 0, image[0].length);
        // A dark grey top-left pixel shows that the added picture was sent, not the default.
        assertEquals(Color.DKGRAY, sent.getPixel(0, 0));
    }

    /**
     * Reads the whole asset; an IOException fails the test as an AssertionError, because the
     * callback cannot throw checked exceptions.
     */
    private static byte[] readAll(DataApi.GetFdForAssetResult result) {
        try {
            return result.getInputStream().readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void refreshWithoutSessionOrOnServerErrors() throws Exception {
        // No stored session: the watch is logged out.
        watch.client.sendDataRefresh(null, null);
        Watch.await(() -> watch.data.containsKey("/status"));
        assertFalse(watch.data.get("/status").getBoolean("isAuthenticated"));

        // A server error other than 6000: its text goes to the watch, the session stays.
        signIn();
        // Makes the stub fail the driver-info call with code 9000, which reaches the watch as the
        // maintenance-mode text.
        server.failWith("webGetCurrentDriverInfoPS", "9000");
        watch.client.sendDataRefresh(null, null);
        Watch.await(() -> watch.messages.contains("/status/error"));
        // The error text travels as the message payload, which Watch keeps in messageTexts.
        assertEquals(app.getString(R.string.systemInMaintenanceMode), watch.messageTexts.get(0));
        assertTrue(storage.isPersistentLogin());

        // 6000: the session ends at the server, the storage is cleared and the watch logged out.
        String token = storage.getToken();
        server.failWith("webGetCurrentDriverInfoPS", "6000");
        // Cleared so the wait below needs a fresh /status rather than the one from the first step.
        watch.data.clear();
        watch.client.sendDataRefresh(null, null);
        Watch.await(() -> watch.data.containsKey("/status"));
        assertFalse(watch.data.get("/status").getBoolean("isAuthenticated"));
        assertNull(storage.getToken());
        assertNull(storage.getRemoteAddress());
        // Exactly one logout reached the stub, carrying the old token.
        assertEquals(asList(token), server.logouts());
    }

    @Test
    public void actionsReachTheServerAndReplyOnce() throws Exception {
        signIn();
        // The actions run one at a time, each awaited, so the stub records commands in a fixed
        // order.
        List<Runnable> actions = asList(() -> watch.client.sendLock(NOOP, NOOP),
                () -> watch.client.sendUnlock(NOOP, NOOP), () -> watch.client.sendStartEngine(NOOP, NOOP),
                () -> watch.client.sendStopEngine(NOOP, NOOP));
        for (Runnable action : actions) {
            int replies = watch.messages.size();
            action.run();
            // replies is read before the action runs, so the wait ends only on that action's own
            // reply.
            Watch.await(() -> watch.messages.size() > replies);
        }
        // The timeouts pass without a second reply.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(Collections.nCopies(4, "/status/success"), watch.messages);
        List<String> codes = new ArrayList<>();
        for (JSONObject command : server.commands()) {
            codes.add(command.getString("LOOKUPCODE"));
        }
        // The LOOKUPCODE of each received command must equal the stub's COMMANDS list, in the
        // order the actions ran.
        assertEquals(VehicleServer.COMMANDS, codes);

        // A server error fails the action.
        server.failWith("webAddCommandPS", "500");
        watch.client.sendLock(NOOP, NOOP);
        // Five messages: the four successes plus this reply.
        Watch.await(() -> watch.messages.size() == 5);
        assertEquals("/status/failure", watch.messages.get(4));

        // A server that does not answer within 10 s fails it too.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 s, so a request that never arrives fails the test rather
            // than hanging it.
            silent.setSoTimeout(10_000);
            storage.setRemoteAddress("http://127.0.0.1:" + silent.getLocalPort());
            watch.client.sendUnlock(NOOP, NOOP);
            // Idling starts the unlock request that accept below picks up.
            shadowOf(Looper.getMainLooper()).idle();
            try (Socket request = silent.accept()) {
                // While the connection is held open, no reply has been sent yet.
                assertEquals(5, watch.messages.size());
                // Advancing the looper clock by 10 s lets the phone's timeout fire and answer with
                // failure.
                ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
                assertEquals("/status/failure", watch.messages.get(5));
            }
        }
    }

    @Test
    public void startLoginOpensTheLauncherActivity() {
        watch.client.sendStartLogin(NOOP, NOOP);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the next started activity from the application shadow's queue.
        assertEquals("com.melbevan.mfm.CordovaApp", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void analyticsFromTheWatchNeedASession() {
        // Initialised so the Firebase event check below can see what was logged.
        FirebaseAnalyticsUtil.getInstance().init(app);
        watch.client.sendTrackingData("/watch/vehicle", NOOP, NOOP);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a session no tracker is created, so nothing was sent.
        assertNull(GoogleAnalyticsSingleton.usableTracker);

        signIn();
        watch.client.sendTrackingData("/watch/vehicle", NOOP, NOOP);
        watch.client.sendTrackingTiming(4200, NOOP, NOOP);
        shadowOf(Looper.getMainLooper()).idle();

        Tracker tracker = GoogleAnalyticsSingleton.usableTracker;
        List<Map<String, String>> hits = tracker.getHits();
        assertEquals(2, hits.size());
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("/watch/vehicle", hits.get(0).get("&cd"));
        // Dimension 1 carries the device hardware name and dimension 4 the platform label.
        assertEquals(Build.HARDWARE, hits.get(0).get("&cd1"));
        assertEquals("Android Wear", hits.get(0).get("&cd4"));
        assertEquals("timing", hits.get(1).get("&t"));
        assertEquals("4200", hits.get(1).get("&utt"));
        assertEquals("Wear", hits.get(1).get("&utc"));

        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app).getEvents();
        // Only one event: neither the request made without a session nor the timing logs one to
        // Firebase.
        assertEquals(1, events.size());
        assertEquals("mfm_watch", events.get(0).name);
        Bundle params = events.get(0).params;
        assertEquals("/watch/vehicle", params.getString("trackingpath"));
        // The SDK level is sent as its decimal string.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), params.getString("wearsdkversion"));
    }
}
