/*
 * Runs FordAPI against a VehicleServer started on loopback for each test. Each test logs in
 * through authenticate, calls the session methods, and then checks both the parsed results and
 * what the server recorded. The server's failWith makes one service answer with an error code,
 * which the tests expect FordAPI to map to a typed exception and, for SDN errors, to a message
 * from the app resources. The remote address is static on FordAPI, so setUp points it at the fresh
 * server every time.
 */
package com.melbevan.cs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import com.melbevan.cs.exceptions.AdminPermissionsError;
import com.melbevan.cs.exceptions.AuthenticationException;
import com.melbevan.cs.exceptions.SDNErrorException;
import com.melbevan.cs.objects.ChargeProfile;
import com.melbevan.cs.objects.LastTrip;
import com.melbevan.cs.objects.MFMVehicle;
import com.melbevan.mfm.R;
import com.melbevan.stubs.VehicleServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FordAPITest {
    private VehicleServer server;
    private VehicleServer.Account account;
    private Resources res;

    @Before
    public void setUp() throws Exception {
        // Resources go into each FordAPI, and the error tests compare exception messages against
        // strings from them.
        res = RuntimeEnvironment.getApplication().getResources();
        server = VehicleServer.start();
        FordAPI.setRemoteAddress(server.address());
        // Two vehicles, three log entries of which only the two with eventtype 0 come back as
        // trips, and two charge profiles, the second without coordinates.
        account = server.addAccount("driver@example.com", "secret")
                .addVehicle(new JSONObject("{vin:'VIN1',vehiclenickname:'Blue',BATTERYDISPLAYTYPE:'BEV',stateOfCharge:'80'}"))
                .addVehicle(new JSONObject("{vin:'VIN2',vehiclenickname:'Red',BATTERYDISPLAYTYPE:'PHEV',fuelLevel:'40'}"))
                .addLogEntry(new JSONObject("{eventtype:'0',distance:'12.5',eventdate:'2020-01-02'}"))
                .addLogEntry(new JSONObject("{eventtype:'1',beginsoc:'20'}"))
                .addLogEntry(new JSONObject("{eventtype:'0',distance:'3',eventdate:'2020-01-01'}"))
                .addChargeProfile(new JSONObject("{LOCATIONNAME:'Home',LATITUDE:'42.3',LONGITUDE:'-83.2',LOCATIONTYPE:'1'}"))
                .addChargeProfile(new JSONObject("{LOCATIONNAME:'Work',LOCATIONTYPE:'2'}"));
    }

    @After
    public void tearDown() {
        // Stopped after every test, so no server outlives its test.
        server.stop();
    }

    private FordAPI login() throws Exception {
        // authenticate is static and returns the server's JSON answer; its authToken opens a
        // session object.
        JSONObject response = FordAPI.authenticate("driver@example.com", "secret");
        return new FordAPI(response.getString("authToken"), res);
    }

    @Test
    public void sessionRunsEveryCall() throws Exception {
        FordAPI api = login();

        List<MFMVehicle> vehicles = api.getVehicles();
        assertEquals(2, vehicles.size());
        assertEquals("Red", vehicles.get(1).getName());
        // Before setVehicle is called, getVehicleJson answers for the first vehicle.
        assertEquals("VIN1", api.getVehicleJson().getString("vin"));
        api.setVehicle("VIN2");
        assertEquals("Red", api.getVehicle().getName());

        api.lock();
        api.unlock();
        api.startEngine();
        api.stopEngine();
        List<String> codes = new ArrayList<>();
        // The commands are expected in the order sent, each aimed at the vehicle chosen by
        // setVehicle rather than the first one.
        for (JSONObject command : server.commands()) {
            assertEquals("VIN2", command.getString("VIN"));
            codes.add(command.getString("LOOKUPCODE"));
        }
        assertEquals(VehicleServer.COMMANDS, codes);

        ArrayList<ChargeProfile> profiles = api.getChargeProfiles();
        assertEquals(2, profiles.size());
        // Compared with a tolerance because the latitude is held as a float.
        assertEquals(42.3f, profiles.get(0).getLatLng().latitude, 0.001);
        assertEquals(2, profiles.get(1).getLocationType());

        JSONObject driver = api.getCurrentDriverInfo();
        assertEquals("1", driver.getJSONObject("getCurrentDriverInfoResponse").getJSONObject("result")
                .getString("HASGPSACCESS"));

        ArrayList<LastTrip> trips = api.getLastTrips();
        // The eventtype 1 entry is dropped and the remaining trips keep the server's order, so
        // 12.5 comes first and the 2020-01-01 trip second.
        assertEquals(2, trips.size());
        assertEquals(12.5f, trips.get(0).getTotalDist(), 0);
        assertEquals("2020-01-01", trips.get(1).getEventDate());

        assertEquals("1", api.sendToSync("5551234", "Home", 42.3, -83.2).getString("status"));
        assertEquals("5551234", server.syncs().get(0).getString("syncNumber"));

        api.logout();
        // logout sends the session token, which the server records.
        assertEquals(api.getToken(), server.logouts().get(0));
    }

    @Test
    public void singleItemsComeBackAsObjects() throws Exception {
        // One vehicle, one trip and one charge profile: each getter must still return a one-item
        // list.
        VehicleServer.Account solo = server.addAccount("solo@example.com", "pw")
                .addVehicle(new JSONObject("{vin:'VIN9'}"))
                .addLogEntry(new JSONObject("{eventtype:'0',distance:'7'}"))
                .addChargeProfile(new JSONObject("{LOCATIONNAME:'Home',LOCATIONTYPE:'1'}"));
        // server.login hands out a token directly, skipping authenticate.
        FordAPI api = new FordAPI(server.login(solo), res);
        assertEquals("VIN9", api.getVehicles().get(0).getVin());
        assertEquals(1, api.getChargeProfiles().size());
        assertEquals(7f, api.getLastTrips().get(0).getTotalDist(), 0);
    }

    @Test
    public void serviceErrorsBecomeExceptions() throws Exception {
        try {
            FordAPI.authenticate("driver@example.com", "wrong");
            fail();
        } catch (AuthenticationException expected) {
        }
        FordAPI api = login();

        // Code 6000 raises AdminPermissionsError, and by then the session has already been logged
        // out on the server.
        server.failWith("webRemoteEnergyReportPS", "6000");
        try {
            api.getVehicleJson();
            fail();
        } catch (AdminPermissionsError expected) {
            assertEquals(api.getToken(), server.logouts().get(0));
        }

        int[] messages = {R.string.networkErrorMessage, R.string.apiLevelErrorMessage, R.string.systemInMaintenanceMode};
        String[] codes = {"7000", "8000", "9000"};
        // Codes 7000, 8000 and 9000 each map to their own resource message, paired by index with
        // the messages array.
        for (int i = 0; i < codes.length; i++) {
            server.failWith("webGetCurrentDriverInfoPS", codes[i]);
            try {
                api.getCurrentDriverInfo();
                fail(codes[i]);
            } catch (SDNErrorException e) {
                assertEquals(res.getString(messages[i]), e.getMessage());
            }
        }

        // sendToSync's own messages win over the built-in ones
        server.failWith("webSendToSyncPS", "7000");
        try {
            api.sendToSync("5551234", "Home", 1, 2);
            fail();
        } catch (SDNErrorException e) {
            assertEquals(res.getString(R.string.ANTXTRIP31), e.getMessage());
        }
        server.failWith("webSendToSyncPS", "513");
        try {
            api.sendToSync("5551234", "Home", 1, 2);
            fail();
        } catch (SDNErrorException e) {
            assertEquals(res.getString(R.string.STATION_FINDER_SEND_TO_SYNC_513), e.getMessage());
        }

        // On a command call, 7000 raises AuthenticationException instead of the network-error
        // SDNErrorException, and the server records no command.
        server.failWith("webAddCommandPS", "7000");
        try {
            api.lock();
            fail();
        } catch (AuthenticationException expected) {
            assertTrue(server.commands().isEmpty());
        }
    }

    @Test
    public void chargeProfileWithoutNumericTypeReadsAsZero() throws Exception {
        // One profile has no LOCATIONTYPE and the other has the text @nil; both must read as type
        // 0 rather than fail.
        VehicleServer.Account other = server.addAccount("other@example.com", "pw")
                .addChargeProfile(new JSONObject("{LOCATIONNAME:'Cafe'}"))
                .addChargeProfile(new JSONObject("{LOCATIONNAME:'Mall',LOCATIONTYPE:'@nil'}"));
        ArrayList<ChargeProfile> profiles = new FordAPI(server.login(other), res).getChargeProfiles();
        assertEquals("Cafe", profiles.get(0).getLocationName());
        assertEquals(0, profiles.get(0).getLocationType());
        assertEquals(0, profiles.get(1).getLocationType());
    }

    @Test
    public void errorWithoutBodyIsAnIOException() throws Exception {
        // A bare server on a free loopback port that answers every path with 503 and no body
        // (length -1).
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        bare.start();
        // Repoints the static address; the next test's setUp restores it.
        FordAPI.setRemoteAddress("http://127.0.0.1:" + bare.getAddress().getPort());
        try {
            FordAPI.authenticate("driver@example.com", "secret");
            fail();
        } catch (IOException e) {
            // The exception text is also the assertion message, so a failure shows what came back.
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 503"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            bare.stop(0);
        }
    }
}
