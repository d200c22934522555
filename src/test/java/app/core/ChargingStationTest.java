/*
 * Tests ChargingStation's parsing of one station object from the feed, its round trip through an
 * Android Parcel, and the map marker it picks from the access value. FEED holds one site with two
 * stations and five outlets. The expected plug counts, availability and cost level are whatever
 * ChargingStation derives from the connector, available and cost fields. The network list keeps
 * the stations' order.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.melbevan.mfm.R;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChargingStationTest {
    /**
     * The site id 42 is a number in the feed; it comes back as the string plugId "42".
     */
    private static final String FEED = "{\"id\":42,\"latitude\":30.25,\"longitude\":-97.75,\"name\":\"City Garage\","
            + "\"address\":\"1 Main St\",\"description\":\"Level 2\",\"access\":1,\"hours\":\"24/7\","
            + "\"phone\":\"5125550100\",\"cost_description\":\"$2 per hour\",\"stations\":["
            + "{\"network_id\":\"7\",\"cost\":2,\"available\":1,\"outlets\":[{\"connector\":1},{\"connector\":2}]},"
            + "{\"network_id\":\"19\",\"cost\":1,\"available\":2,\"outlets\":[{\"connector\":2},{\"connector\":13},{\"connector\":6}]}]}";

    @Test
    public void feedObjectGivesStationThatSurvivesParcel() throws Exception {
        ChargingStation station = new ChargingStation(new JSONObject(FEED));
        assertEquals("42", station.plugId);
        assertEquals("City Garage", station.name);
        assertEquals("1 Main St", station.address);
        assertEquals("5125550100", station.phoneNumber);
        assertEquals(ChargeStation.AccessType.PUBLIC, station.access);
        assertEquals(ChargeStation.CostLevel.FEE, station.cost);
        assertEquals("$2 per hour", station.costDetail);
        assertEquals(1, station.plugs120v);
        assertEquals(2, station.plugs240v);
        assertEquals(1, station.dcFastCharge);
        assertEquals(1, station.availablePlugs);
        // Network ids are collected in the order their stations appear, first "7" and then "19".
        assertEquals(Arrays.asList("7", "19"), station.networks);

        // Writing the parcel, rewinding it to position 0 and reading it back through CREATOR is
        // the path Android uses to pass the station between components.
        Parcel parcel = Parcel.obtain();
        station.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ChargingStation copy = ChargingStation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(station.toString(), copy.toString());
        // Equality and hashCode must both hold for the copy: the HashSet collapsing the two
        // stations into one proves their hashes match.
        assertEquals(station, copy);
        assertEquals(1, new HashSet<>(Arrays.asList(station, copy)).size());
        assertEquals(station.networks, copy.networks);
        assertEquals(ChargeStation.CostLevel.FEE, copy.cost);
    }

    @Test
    public void markerFollowsAccessAndMissingKeysStopParsing() throws Exception {
        JSONObject feed = new JSONObject(FEED);
        // Access 1 maps to the public icon and access 2 to the restricted icon; the null and false
        // arguments are enough for this choice.
        assertEquals(R.drawable.ic_station_public, new ChargingStation(feed).markerIcon(null, false));
        feed.put("access", 2);
        assertEquals(R.drawable.ic_station_restricted, new ChargingStation(feed).markerIcon(null, false));

        // Without a phone the fields read after it keep their defaults.
        feed.remove("phone");
        // name is read before phone and is still set, which shows that parsing stops at the
        // missing key and does not throw out of the constructor.
        ChargingStation partial = new ChargingStation(feed);
        assertEquals("City Garage", partial.name);
        assertEquals(ChargeStation.CostLevel.UNKNOWN, partial.cost);
        assertEquals(0, partial.plugs240v);
        assertEquals("", partial.phoneNumber);
    }
}
