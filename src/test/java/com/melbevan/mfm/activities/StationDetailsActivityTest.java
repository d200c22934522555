/*
 * Robolectric tests of the charge station details screen, opened by tapping a station's marker in
 * the station finder. tap() logs in with the given units and reports the car's status only when
 * asked. It then fires the map's marker click listener for each marker with the given title and
 * returns the details screen that starts. The tests check the station's fields and the dial and
 * route intents. They also check that the distance and the route depend on a known car position.
 */
package com.melbevan.mfm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.melbevan.mfm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationDetailsActivityTest {
    private MapScreens s;

    @After
    public void tearDown() {
        s.stop();
    }

    /** The station finder with the given units, with or without the car's status; the user taps the named station. */
    private StationDetailsActivity tap(String units, String name, boolean car) throws Exception {
        s = new MapScreens(MapScreens.CAR);
        s.mapsApp();
        s.login(units, false);
        if (car) s.vehicleStatus(MapScreens.CAR);
        StationFinderActivity finder = s.finder();
        // Each click goes through the map's registered listener, as a real tap on the marker
        // would.
        for (Marker marker : finder.map.markers) {
            if (name.equals(marker.getTitle())) {
                finder.map.onMarkerClickListener.onMarkerClick(marker);
            }
        }
        return s.open(StationDetailsActivity.class);
    }

    private static String text(StationDetailsActivity details, int id) {
        return ((android.widget.TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTappedStationAndSendsTheRoute() throws Exception {
        StationDetailsActivity details = tap("UNIT_MET", "Near", true);

        assertEquals("Near", text(details, R.id.tvPlugDetailsTitle));
        assertEquals("1 Near Rd", text(details, R.id.tvPlugDetailsAddr));
        assertEquals("313-555-0100", text(details, R.id.tvPlugPhoneNum));
        assertEquals("1", text(details, R.id.tvAvailabilityDetails));
        assertEquals(details.getString(R.string.M_PUBLIC_SEE_HOURS_KEY), text(details, R.id.tvAccessDetails));
        // Charge options list one outlet count per line for 120V, 240V and DC fast charging, and a
        // zero count still appears.
        assertEquals("120V outlets: 0\n240V outlets: 1\nDC fast charge outlets: 1", text(details, R.id.tvChargeOptDetails));
        assertEquals("Free", text(details, R.id.tvPaymentOptDetails));
        // The distance from the vehicle needs the car's status, which the second test leaves out.
        assertEquals("0.53 km from vehicle", text(details, R.id.distanceFromVehicle));
        assertEquals(1, details.googleMap.markers.size());
        // The details map holds a single marker, at the station's latitude of 42.32.
        assertEquals(42.32, details.googleMap.markers.get(0).getPosition().latitude, 1e-9);

        details.plugPhoneText.performClick();
        Intent dial = shadowOf(s.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialling strips the dashes, so 313-555-0100 becomes tel:3135550100. ACTION_DIAL opens
        // the dialler rather than placing the call.
        assertEquals("tel:3135550100", dial.getDataString());

        View route = details.findViewById(R.id.showRoute);
        assertTrue(route.isEnabled());
        route.performClick();
        Intent maps = shadowOf(s.app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The route opens in the Google Maps package, with the station's coordinates as the
        // destination.
        assertTrue(maps.getDataString().endsWith("&daddr=42.32,-83.21"));

        // An intent that carries no station makes the screen finish at once.
        StationDetailsActivity none = Robolectric.buildActivity(StationDetailsActivity.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
    }

    @Test
    public void withoutAStoredCarThereIsNoDistanceNorRoute() throws Exception {
        StationDetailsActivity details = tap("UNIT_MET", "Near", false);
        assertEquals("Near", text(details, R.id.tvPlugDetailsTitle));
        // Without the car's status the distance is blank and the route button is disabled.
        assertEquals("", text(details, R.id.distanceFromVehicle));
        assertFalse(details.findViewById(R.id.showRoute).isEnabled());
    }
}
