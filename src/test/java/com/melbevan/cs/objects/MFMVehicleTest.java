/*
 * Pins how MFMVehicle reads a vehicle status JSON object: the name, gas and charge flags,
 * fractions from percent strings, and the distance unit from the country, with conversion to
 * miles. It also covers the image asset path built from year, model code and colour, the GPS range
 * check, the odometer and a Parcel round trip.
 */
package com.melbevan.cs.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MFMVehicleTest {

    @Test
    public void readsStatusJson() throws Exception {
        // A US vehicle of display type PHEV with every field filled.
        MFMVehicle v = new MFMVehicle(new JSONObject("{vehiclenickname:'Daily',vin:'V1',country:'W_COUNTRY_US',"
                + "BATTERYDISPLAYTYPE:'PHEV',fuelLevel:'85',stateOfCharge:'50',FUELDTE:'100',ELECTRICDTE:'20',"
                + "LATITUDE:'42.3',LONGITUDE:'-83.2',MODELYEAR:'2017',MODELCODE:'KXX',vehiclecolor:'W_VHCCOLOR_DEEPBLUE',"
                + "chargeStatus:'W_CHGSTAT_CHARGING',fastChargeStatus:'W_CHGSTAT_FASTCHG',ODOMETER:'1200'}"));
        assertEquals("Daily", v.getName());
        assertTrue(v.hasGas() && v.hasEv());
        // fuelLevel '85' becomes 0.85 and stateOfCharge '50' becomes 0.5.
        assertEquals(0.85f, v.getGasPercent(), 1e-6);
        assertEquals(0.5f, v.getEvPercent(), 1e-6);
        assertEquals("distanceUnitMiles", v.getDistanceUnit());
        // US distances convert from kilometres to miles: 100 times 0.62137 is 62.137, and 20 gives
        // 12.4274.
        assertEquals(62.137f, v.getGasDistance(), 1e-3);
        assertEquals(12.4274f, v.getEvDistance(), 1e-3);
        // Model code KXX of 2017 maps to P3R, and DEEPBLUE to BLUE, in the file name.
        assertEquals("www/img/vehicles/2017-P3R-W_VHCCOLOR_BLUE.png", v.getVehicleImageString());
        assertTrue(v.checkVehicleHasValidGPS());
        // With both charge and fast-charge status set, the fast-charge value is returned.
        assertEquals("W_CHGSTAT_FASTCHG", v.getChargeStatus());
        assertEquals(1200, v.getOdometerReading());
    }

    @Test
    public void countryTypeAndPositionRules() throws Exception {
        // A Canadian BEV without a nickname, with fuel fields set anyway, latitude 89.5 and an
        // odometer of '@nil'.
        MFMVehicle bev = new MFMVehicle(new JSONObject("{country:'W_COUNTRY_CA',BATTERYDISPLAYTYPE:'BEV',"
                + "stateOfCharge:'40',ELECTRICDTE:'150',FUELDTE:'300',fuelLevel:'90',LATITUDE:'89.5',ODOMETER:'@nil',"
                + "MODELYEAR:'2019',MODELCODE:'C4X',vehiclecolor:'W_VHCCOLOR_MOONDUST'}"));
        // Without vehiclenickname a fixed default name is used.
        assertEquals("Ford Vehicle", bev.getName());
        assertEquals("distanceUnitKilometers", bev.getDistanceUnit());
        // Canada uses kilometres, so ELECTRICDTE 150 passes through unconverted.
        assertEquals(150f, bev.getEvDistance(), 0);
        assertFalse(bev.hasGas());
        // A BEV reports no gas and a gas distance of 0, despite FUELDTE and fuelLevel.
        assertEquals(0f, bev.getGasDistance(), 0);
        // Latitude 89.5 fails the check, while the object below with no coordinates passes it.
        assertFalse(bev.checkVehicleHasValidGPS());
        assertEquals(0, bev.getOdometerReading());
        // MOONDUST maps to SILVER.
        assertEquals("www/img/vehicles/2019-C4X-W_VHCCOLOR_SILVER.png", bev.getVehicleImageString());

        // Without BATTERYDISPLAYTYPE neither fuel nor charge counts, and without a colour the
        // image path is empty.
        MFMVehicle unknown = new MFMVehicle(new JSONObject("{stateOfCharge:'40',MODELYEAR:'2019',MODELCODE:'C4X'}"));
        assertFalse(unknown.hasEv() || unknown.hasGas());
        assertEquals(0f, unknown.getEvPercent(), 0);
        assertEquals("", unknown.getVehicleImageString());
        assertTrue(unknown.checkVehicleHasValidGPS());
    }

    @Test
    public void fractionalOdometerKeepsItsWholePart() throws Exception {
        // '1200.7' keeps its whole part, 1200, while a non-number gives 0.
        assertEquals(1200, new MFMVehicle(new JSONObject("{ODOMETER:'1200.7'}")).getOdometerReading());
        assertEquals(0, new MFMVehicle(new JSONObject("{ODOMETER:'n/a'}")).getOdometerReading());
    }

    @Test
    public void parcelCopyKeepsPlugStatusAndUpdateTime() throws Exception {
        MFMVehicle v = new MFMVehicle(new JSONObject("{vin:'V1',plugStatus:'W_PLUGSTAT_PLUGGEDIN',"
                + "LASTUPDATEDTIMESTRING:'2020-01-02 10:00',pref24Hr:'1'}"));
        Parcel parcel = Parcel.obtain();
        v.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from where writing began.
        parcel.setDataPosition(0);
        MFMVehicle copy = MFMVehicle.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the pool once the copy exists.
        parcel.recycle();
        assertEquals("W_PLUGSTAT_PLUGGEDIN", copy.getPlugStatus());
        assertEquals("2020-01-02 10:00", copy.getLastUpdatedTimeString());
        assertEquals("1", copy.getPref24Hr());
    }
}
