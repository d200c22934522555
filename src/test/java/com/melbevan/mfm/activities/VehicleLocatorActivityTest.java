/*
 * Robolectric tests of the vehicle locator screen, opened by the page's openNativePage call. Each
 * test sets the device position, logs in and reports the car's status through the MapScreens
 * fixture, then reads the opened screen. It checks the car and device markers, the nickname, the
 * charge status and percentage, the battery picture and the distance. filled() measures the
 * battery picture by counting fill-coloured pixels along its middle row, which needs native
 * graphics rendering. Other tests cover the screen staying closed, a car with no position,
 * location turned off, and a map that is not yet ready.
 */
package com.melbevan.mfm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.melbevan.mfm.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class VehicleLocatorActivityTest {
    private MapScreens s;

    @After
    public void tearDown() {
        s.stop();
    }

    /** The battery picture's pixels along its middle row that are in the fill colour. */
    private static int filled(VehicleLocatorActivity locator) {
        Bitmap battery = ((BitmapDrawable) locator.batteryIconView.getDrawable()).getBitmap();
        int fill = locator.getColor(R.color.colorPrimary);
        int n = 0;
        for (int x = 0; x < battery.getWidth(); x++) {
            if (battery.getPixel(x, battery.getHeight() / 2) == fill) n++;
        }
        return n;
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which filled() counts.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openedFromThePageShowsTheCarAndTheDevice() throws Exception {
        s = new MapScreens(MapScreens.CAR);
        s.device(42.3300, -83.2105);
        s.login("UNIT_MET", false);
        s.vehicleStatus(MapScreens.CAR);
        assertTrue(s.page("nativepagehandler", "openNativePage", "vehicle_locator").isFinished());
        VehicleLocatorActivity locator = s.open(VehicleLocatorActivity.class);

        // The expected latitude is the float-rounded 42.3152, so the car marker must carry the
        // same rounding to within 1e-6.
        assertEquals(new LatLng(42.3152f, -83.2105f).latitude, locator.vehicleMarker.getPosition().latitude, 1e-6);
        assertTrue(locator.map.isMyLocationEnabled());
        assertEquals("Sparky", locator.vehicleNickNameView.getText().toString());
        // The status text joins the charge status string and a time with " - ".
        assertEquals(locator.getString(R.string.W_CHGSTAT_CHG) + " - 10:15 AM", locator.chargeStatusView.getText().toString());
        assertEquals("76%", locator.chargePercentageView.getText().toString());
        // The fill spans the inside of the battery, 2 dp in from each end.
        float full = ((BitmapDrawable) locator.batteryIconView.getDrawable()).getBitmap().getWidth()
                - 4 * locator.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(full * 0.76f), filled(locator), 1);
        // The device at 42.33 and the car at 42.3152 share a longitude, so they are 0.0148 degrees
        // of latitude apart. At about 111 km per degree that is 1.64 km, shown as 1.6 km.
        assertEquals("1.6 km", locator.distanceView.getText().toString());

        locator.deviceLocationButton.performClick();
        // The device button centres the camera on the device, and the car button centres it back
        // on the car.
        assertEquals(42.33, locator.map.getCameraPosition().target.latitude, 1e-6);
        locator.targetCarButton.performClick();
        assertEquals(42.3152, locator.map.getCameraPosition().target.latitude, 1e-4);
        locator.refreshButton.performClick();
        // Refresh disables its button and sends the update command to the page. The page's
        // refresh_vehicle_locator command enables it again.
        assertFalse(locator.refreshButton.isEnabled());
        assertTrue(s.lastScript().contains("sendUpdateVehicleCommand"));
        s.page("nativepagehandler", "handleNativeCommand", "refresh_vehicle_locator", new org.json.JSONObject());
        assertTrue(locator.refreshButton.isEnabled());

        locator.directionsButton.performClick();
        Intent maps = shadowOf(s.app).getNextStartedActivity();
        // The directions run from the device (saddr) to the car (daddr) and open in the Maps
        // activity.
        assertEquals("http://maps.google.com/maps?saddr=42.33,-83.2105&daddr=42.3152,-83.2105&mode=w", maps.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());

        // A new status of 40% and unplugged updates the open screen in place: the percentage, the
        // fill (round(full × 0.40)) and the status text.
        s.vehicleStatus(MapScreens.CAR.replace("'76'", "'40'").replace("W_CHGSTAT_CHG", "W_CHGSTAT_UNPLUGGED"));
        assertEquals("40%", locator.chargePercentageView.getText().toString());
        assertEquals(Math.round(full * 0.40f), filled(locator), 1);
        assertTrue(locator.chargeStatusView.getText().toString().startsWith(locator.getString(R.string.W_CHGSTAT_UNPLUGGED)));
    }

    @Test
    public void notOpenedInEuropeAndDistanceInMiles() throws Exception {
        s = new MapScreens(MapScreens.CAR);
        s.device(42.3300, -83.2105);
        // With the login's second argument true, the page call finishes but no locator starts, and
        // pausing and resuming the shell does not start one either.
        s.login("UNIT_IMP", true);
        s.vehicleStatus(MapScreens.CAR);
        assertTrue(s.page("nativepagehandler", "openNativePage", "vehicle_locator").isFinished());
        assertNull(shadowOf(s.app).getNextStartedActivity());
        // Nor when the app comes back to the foreground.
        s.shellController.pause().resume();
        assertNull(shadowOf(s.app).getNextStartedActivity());

        s.login("UNIT_IMP", false);
        s.page("nativepagehandler", "openNativePage", "vehicle_locator");
        // Logging in again with false lets the screen open. 1.64 km is about 1.02 mi, shown as 1.0
        // mi.
        assertEquals("1.0 mi", s.open(VehicleLocatorActivity.class).distanceView.getText().toString());
    }

    @Test
    public void withoutLocationOrCarPositionTheButtonsAreOff() throws Exception {
        // Replacing the position with LATITUDE:'0' and no longitude leaves the car without a
        // usable position.
        String car = MapScreens.CAR.replace("LATITUDE:'42.3152',LONGITUDE:'-83.2105'", "LATITUDE:'0'");
        s = new MapScreens(car);
        s.device(42.3300, -83.2105);
        // Location is also switched off on the device's location manager.
        shadowOf((android.location.LocationManager) s.app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        s.login("UNIT_MET", false);
        s.vehicleStatus(car);
        s.page("nativepagehandler", "openNativePage", "vehicle_locator");
        VehicleLocatorActivity locator = s.open(VehicleLocatorActivity.class);

        // With no car position there is no car marker, and the car, device and directions buttons
        // are all disabled. The label asking to turn on GPS shows, and the distance is blank.
        assertNull(locator.vehicleMarker);
        assertEquals(42.3152428, locator.map.getCameraPosition().target.latitude, 1e-9);
        assertFalse(locator.targetCarButton.isEnabled());
        assertFalse(locator.deviceLocationButton.isEnabled());
        assertFalse(locator.directionsButton.isEnabled());
        assertEquals(View.VISIBLE, locator.turnOnGpsLabel.getVisibility());
        assertEquals("", locator.distanceView.getText().toString());
    }

    @Test
    public void withoutGpsAccessOrBeforeTheMapIsReadyButtonsAndRefreshLeaveTheMap() throws Exception {
        s = new MapScreens(MapScreens.CAR);
        s.device(42.3300, -83.2105);
        // The account's GPS access is off. The screen is built without being made visible, and its
        // map is still null right after resume.
        s.account.gpsAccess = false;
        s.login("UNIT_MET", false);
        s.vehicleStatus(MapScreens.CAR);
        s.page("nativepagehandler", "openNativePage", "vehicle_locator");
        VehicleLocatorActivity locator = Robolectric.buildActivity(VehicleLocatorActivity.class,
                shadowOf(s.app).getNextStartedActivity()).create().start().resume().get();
        assertNull(locator.map);
        // The device button and the first refresh run while the map is null, and the refresh must
        // still return OK.
        locator.deviceLocationButton.performClick();
        String refresh = "refresh_vehicle_locator";
        assertEquals(PluginResult.Status.OK.ordinal(), s.page("nativepagehandler", "handleNativeCommand", refresh, new JSONObject()).getResult().getStatus());

        // the map shows the device, with no car marker, and a refresh keeps it there
        assertNull(locator.vehicleMarker);
        assertEquals(PluginResult.Status.OK.ordinal(), s.page("nativepagehandler", "handleNativeCommand", refresh, new JSONObject()).getResult().getStatus());
        // Once the map exists, it stays centred on the device at 42.33 after a second refresh.
        assertEquals(42.33, locator.map.getCameraPosition().target.latitude, 1e-6);
    }
}
