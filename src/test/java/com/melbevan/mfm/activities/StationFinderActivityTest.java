package com.melbevan.mfm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melbevan.cs.util.Storage;
import com.melbevan.stubs.StationFeedServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StationFinderActivityTest {
    static JSONObject station(int id, String name, double lat, double lng) throws Exception {
        return new JSONObject("{id:" + id + ",latitude:" + lat + ",longitude:" + lng + ",name:'" + name
                + "',address:'1 Main St',description:'',access:1,hours:'24h',phone:'',stations:[{cost:1,"
                + "network_id:'n',available:1,outlets:[{connector:2},{connector:13}]}]}");
    }

    @Test
    public void showsTheCarAndTheStationsNearIt() throws Exception {
        StationFeedServer feed = StationFeedServer.start();
        try {
            feed.addStation(station(1, "Near", 42.32, -83.21));
            feed.addStation(station(2, "Far", 48.85, 2.35));
            StationFinderActivity.STATION_FEED_URL = feed.url();
            new Storage(RuntimeEnvironment.getApplication()).setActiveVehicleFromJson(
                    "{vin:'V1',BATTERYDISPLAYTYPE:'BEV',LATITUDE:'42.3152',LONGITUDE:'-83.2105'}");

            StationFinderActivity finder = Robolectric.buildActivity(StationFinderActivity.class).setup().get();
            for (int i = 0; i < 250 && finder.stationMarkers.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertNotNull(finder.vehicleMarker);
            assertEquals(1, finder.stationMarkers.size());
            assertEquals("Near", finder.stationMarkers.values().iterator().next().name);
        } finally {
            feed.stop();
            StationFinderActivity.STATION_FEED_URL = null;
        }
    }
}
