/*
 * Robolectric tests of the station finder map. After login and the car's status, the finder shows
 * the car's marker and the stations fetched around it. It draws the range ring when the legend
 * switch is turned on, opens station details from a marker tap, and opens search results from a
 * query. The second test makes the energy report call fail with code 6000 and checks that the
 * finder closes and the page is logged out.
 */
package com.melbevan.mfm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.core.ChargeStation;
import app.core.dialog.MapLegendDialog;

import com.google.android.gms.maps.model.Marker;
import com.melbevan.cs.util.Storage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationFinderActivityTest {
    private MapScreens s;

    @After
    public void tearDown() {
        s.stop();
    }

    @Test
    public void showsTheCarItsStationsAndPinsAndOpensDetailsAndResults() throws Exception {
        s = new MapScreens(MapScreens.CAR);
        s.login("UNIT_MET", false);
        s.vehicleStatus(MapScreens.CAR);
        StationFinderActivity finder = s.finder();

        assertEquals(42.3152, finder.vehicleMarker.getPosition().latitude, 1e-4);
        List<String> titles = new ArrayList<>();
        for (Marker marker : finder.map.markers) {
            titles.add(marker.getTitle());
        }
        assertTrue(titles.containsAll(List.of("Near", "Mall", "Home")));
        // The three named stations plus exactly one other marker give four titles in all.
        assertEquals(4, titles.size());
        // The station feed is queried around the car's position, whose latitude is 42.3152.
        assertTrue(s.feed.queries().get(0).startsWith("latitude=42.315"));

        // The legend's EV-ring switch, stored and drawn around the car (range 120 km).
        assertNull(finder.evRing);
        finder.legendButton.performClick();
        // Idling lets the legend fragment attach before it is looked up by its tag. The idle after
        // dismiss lets the switch change take effect.
        MapScreens.idle();
        MapLegendDialog legend = (MapLegendDialog) finder.getFragmentManager().findFragmentByTag("map_legend");
        legend.evRingSwitch.setChecked(true);
        legend.dismiss();
        MapScreens.idle();
        assertTrue(new Storage(s.app).hasEvRing());
        // The ring's radius is in metres, so the car's 120 km range gives 120000, within 1 m.
        assertEquals(120000, finder.evRing.getRadius(), 1);

        for (Marker marker : finder.map.markers) {
            if ("Near".equals(marker.getTitle())) {
                // The listener must return true, consuming the tap. It starts the details screen
                // with the station as a parcelable extra keyed by the ChargeStation class's
                // toString().
                assertTrue(finder.map.onMarkerClickListener.onMarkerClick(marker));
            }
        }
        Intent details = shadowOf(s.app).getNextStartedActivity();
        assertEquals(StationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Near", ((ChargeStation) details.getParcelableExtra(ChargeStation.class.toString())).name);

        SearchResultsActivity results = s.search(finder, "Dearborn");
        // The search opens the results list at its first page of 20 places.
        assertEquals(20, results.resultListView.adapter.getCount());
    }

    @Test
    public void refusedUserIsLoggedOut() throws Exception {
        s = new MapScreens(MapScreens.CAR);
        s.login("UNIT_MET", false);
        s.vehicleStatus(MapScreens.CAR);
        // Code 6000 on the energy report call refuses the user. Opening the finder from the page
        // then closes it, sends the logout to the page and clears the static instance.
        s.server.failWith("webRemoteEnergyReportPS", "6000");
        s.page("nativepagehandler", "openNativePage", "stationFinder");
        StationFinderActivity finder = s.open(StationFinderActivity.class);
        MapScreens.waitFor(finder::isFinishing);
        assertTrue(s.lastScript().contains("require('app/router').logout()"));
        assertNull(StationFinderActivity.instance);
    }
}
