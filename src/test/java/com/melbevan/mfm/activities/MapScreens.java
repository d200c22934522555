package com.melbevan.mfm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import app.core.AppFacade;
import app.core.PlaceSearch;
import app.core.security.PinManager;

import com.melbevan.cs.util.FordAPI;
import com.melbevan.mfm.CordovaApp;
import com.melbevan.stubs.PlaceSearchServer;
import com.melbevan.stubs.StationFeedServer;
import com.melbevan.stubs.VehicleServer;

import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the shell as the page drives it, the user's device and the screens it opens. */
final class MapScreens {
    static final String CAR = "{vin:'V1',vehiclenickname:'Sparky',BATTERYDISPLAYTYPE:'BEV',stateOfCharge:'76',"
            + "ELECTRICDTE:'120',chargeStatus:'W_CHGSTAT_CHG',LASTUPDATEDTIMESTRING:'10:15 AM',"
            + "LATITUDE:'42.3152',LONGITUDE:'-83.2105'}";

    final Application app = RuntimeEnvironment.getApplication();
    final VehicleServer server;
    final VehicleServer.Account account;
    final StationFeedServer feed;
    final PlaceSearchServer places;
    final CordovaApp shell;
    final org.robolectric.android.controller.ActivityController<CordovaApp> shellController;

    /** The vehicle server with one account and its car, and the shell started with nothing else shown. */
    MapScreens(String car) throws Exception {
        AppFacade.sWebView = null;
        AppFacade.isVehicleLocatorActive = false;
        AppFacade.passcodeTimer = -1;
        PinManager.getInstance().pinSet = false;
        VehicleLocatorActivity.instance = null;
        StationFinderActivity.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        server = VehicleServer.start();
        account = server.addAccount("me@example.com", "pw").addVehicle(new JSONObject(car));
        account.addChargeProfile(new JSONObject("{LOCATIONNAME:'Home',LATITUDE:'42.30',LONGITUDE:'-83.25',LOCATIONTYPE:'1'}"));
        feed = StationFeedServer.start();
        feed.addStation(station("Near", 42.3200, -83.2100, "{connector:2},{connector:13}", "3135550100"));
        feed.addStation(station("Mall", 42.3100, -83.2200, "{connector:1},{connector:2}", ""));
        feed.addStation(station("Paris", 48.85, 2.35, "{connector:2}", ""));
        StationFinderActivity.STATION_FEED_URL = feed.url();
        // Places 1.2 km apart going north from the car.
        places = PlaceSearchServer.start();
        for (int i = 25; i >= 1; i--) {
            places.addPlace("Cafe " + i, i + " Michigan Ave", "Dearborn", "MI", "US", "48126", 42.3152 + i * 0.011, -83.2105);
        }
        PlaceSearch.host = places.address();
        shellController = Robolectric.buildActivity(CordovaApp.class).setup();
        shell = shellController.get();
        shadowOf(app).clearNextStartedActivities();
    }

    static JSONObject station(String name, double lat, double lng, String outlets, String phone) throws Exception {
        return new JSONObject("{id:1,latitude:" + lat + ",longitude:" + lng + ",name:'" + name + "',address:'1 " + name
                + " Rd',description:'Behind the mall',access:1,hours:'24h',phone:'" + phone + "',cost_description:'Free',"
                + "stations:[{cost:1,network_id:'n',available:1,outlets:[" + outlets + "]},{cost:1,network_id:'n',available:2,outlets:[]}]}");
    }

    /** What the page's cordova.exec does; the result must be a success. */
    CallbackContext page(String service, String action, Object... args) {
        CallbackContext result = shell.appView.getPluginManager().exec(service, action, new JSONArray(java.util.Arrays.asList(args)).toString(), "cb");
        idle();
        return result;
    }

    /** The page's login: the vehicle server's answer goes to account_settings, with the server's address. */
    void login(String units, boolean europe) throws Exception {
        account.unitsOfMeasure = units;
        FordAPI.setRemoteAddress(server.address());
        JSONObject answer = FordAPI.authenticate(account.email, account.password);
        page("DataTransferPlugin", "transferDataToNative", "account_settings", "data=" + answer
                + "&remote_address=" + server.address() + "&is_europe=" + europe);
    }

    /** The page's vehicle_status message with the car's status. */
    void vehicleStatus(String car) {
        page("DataTransferPlugin", "transferDataToNative", "vehicle_status", "data=" + car);
    }

    /** The device's last known position, location on. */
    void device(double lat, double lng) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        LocationManager manager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Google Maps installed, answering its view intents. */
    void mapsApp() throws Exception {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("google.navigation");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
    }

    /** The screen the app started last, shown as Android would show it. */
    <T extends Activity> T open(Class<T> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Across processes, as Android hands it over: the extras go through a Parcel.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        next = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        next.setExtrasClassLoader(type.getClassLoader());
        T screen = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return screen;
    }

    /** The station finder as the page opens it, once the car, its stations and the charge locations are shown. */
    StationFinderActivity finder() throws Exception {
        page("nativepagehandler", "openNativePage", "stationFinder");
        final StationFinderActivity finder = open(StationFinderActivity.class);
        waitFor(() -> finder.chargeProfiles != null && !finder.stationMarkers.isEmpty());
        return finder;
    }

    /** The user submits a search on the station finder; waits for the results screen. */
    SearchResultsActivity search(StationFinderActivity finder, String query) throws Exception {
        finder.searchView.setQuery(query, true);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return open(SearchResultsActivity.class);
    }

    /** The JavaScript last sent to the page. */
    String lastScript() {
        return shadowOf((WebView) AppFacade.sWebView).getLastLoadedUrl();
    }

    void stop() {
        server.stop();
        feed.stop();
        places.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted work until the condition holds (background tasks answer from loopback servers). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(true, condition.call());
    }
}
