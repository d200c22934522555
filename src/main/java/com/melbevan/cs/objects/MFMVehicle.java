/*
 * Builds a vehicle's status from one JSON object: charge and plug state, fuel and battery levels,
 * ranges converted to the country's distance unit, position, model details and status flags. The
 * battery display type decides which energy sources count and which levels are read; the other
 * values are copied or turned into booleans and ints. The object can pass between Android
 * components as a Parcelable, and writeToParcel and the private Parcel constructor must stay in
 * step for that. Helper methods build an image path from model year, code and colour, check the
 * coordinates and measure the distance from a given point.
 */
package com.melbevan.cs.objects;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.melbevan.cs.util.VehicleAPI;

import org.json.JSONObject;

public class MFMVehicle implements VehicleAPI.Vehicle, Parcelable {

    public static String TAG =  MFMVehicle.class.toString();

    /**
     * Only the battery display type sets hasGas and hasEv: PHEV gives both, BEV only hasEv, and
     * anything else neither.
     */
    public final boolean hasGas;
    public final boolean hasEv;
    public final String name;
    public final String vin;
    /**
     * A fraction, not a percent: the constructor divides fuelLevel by 100, so "75" gives 0.75; it
     * is 0 unless the display type is PHEV.
     */
    public final float gasPercent;
    public final String distanceUnit;
    /**
     * Range in distanceUnit: FUELDTE times the country's factor, 0 unless PHEV.
     */
    public final float gasDistance;
    /**
     * Fraction from stateOfCharge divided by 100, set for PHEV and BEV only.
     */
    public final float evPercent;
    public final float evDistance;
    /**
     * Degrees from LATITUDE, 0 when missing or unparsable.
     */
    public final float latitiude;
    public final float longitude;
    public final String vehicleColor;
    public final String vehicleCode;
    public final String vehicleModelYear;
    public final String timezone;
    /**
     * Only the value 1 counts as a subscriber in checkVehicleIsNRGSubscriber; a missing key reads
     * as 0.
     */
    public final int isNRGVehicle;
    /**
     * Raw BATTERYDISPLAYTYPE text, kept even when it matched neither PHEV nor BEV.
     */
    public String batteryDisplayType;
    /**
     * Read from updateTimeDiff through optInt, so a missing or non-numeric value gives 0.
     */
    public final int vehicleUpdatedTimeDiff;
    public String lastUpdatedTimeString;


    /**
     * Each of these three flags is true only when its source text is exactly W_STATUS_GOOD;
     * missing or any other text gives false.
     */
    public final boolean batteryHealth;
    public final boolean batteryPerformance;
    public final boolean tirePressure;
    public final int odometerReading;
    /**
     * Not final: the constructor may replace it with the fast-charge status after the first read.
     */
    public String chargeStatus;
    public String plugStatus;
    /**
     * Raw NEXTCHARGEENDTIME text, not parsed as a time.
     */
    public final String timeToFullCharge;
    public String pref24Hr;

    @Override
    public String getPref24Hr() {
        return pref24Hr;
    }

    public String getTimeToFullCharge() {return this.timeToFullCharge;}



    @Override
    public String getChargeStatus() {
        return chargeStatus;
    }

    @Override
    public String getBatteryDisplayType() {
        return batteryDisplayType;
    }

    @Override
    public float getEvDistance() {
        return evDistance;
    }

    @Override
    public float getEvPercent() {
        return evPercent;
    }

    @Override
    public float getGasDistance() {
        return gasDistance;
    }

    @Override
    public float getGasPercent() {
        return gasPercent;
    }

    public int getOdometerReading() {
        return odometerReading;
    }
    @Override
    public String getPlugStatus() {
        return plugStatus;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getVehicleUpdatedTimeDiff() {
        return vehicleUpdatedTimeDiff;
    }

    public String getLastUpdatedTimeString() {
        return lastUpdatedTimeString;
    }

    public String getVehicleModelYear() {
        return vehicleModelYear;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public String getVehicleColor() {
        return vehicleColor;
    }

    public boolean getBatteryHealth() {
        return batteryHealth;
    }

    public boolean getBatteryPerformance() {
        return batteryPerformance;
    }

    public boolean getTirePressure() {
        return tirePressure;
    }

    /**
     * True only when isNRGVehicle is exactly 1; 0, 2 or -1 all give false.
     */
    public boolean checkVehicleIsNRGSubscriber() {
        return isNRGVehicle == 1 ? true : false;
    }

    /**
     * Both bounds are open and narrower than the full ranges, so latitude 89 or longitude -179
     * exactly fails, while missing coordinates, stored as 0, pass.
     */
    public boolean checkVehicleHasValidGPS() {
        if ((latitiude < 89 && latitiude > -89))
            if ((longitude < 179 && longitude > -179))
                return true;
        return false;
    }

    @Override
    public String getVin() {
        return vin;
    }

    @Override
    public float getLatitiude() {
        return this.latitiude;
    }

    @Override
    public float getLongitude() {
        return this.longitude;
    }

    /**
     * Builds a relative image path from model year, code and colour after mapping some codes and
     * colours onto others; e.g. "2017", "KXX", "W_VHCCOLOR_DEEPBLUE" gives
     * "www/img/vehicles/2017-P3R-W_VHCCOLOR_BLUE.png".
     */
    public String getVehicleImageString() {

        String vehicleModelYear = getVehicleModelYear();
        String vehicleCode = getVehicleCode();
        String vehicleColor = getVehicleColor();

        String vehicleImageString = "";

        // If any one of the three parts is empty, which optString gives for a missing key, the
        // result is an empty path instead of a partial one.
        if (vehicleCode.equals(""))
            return vehicleImageString;
        if (vehicleModelYear.equals(""))
            return vehicleImageString;
        if (vehicleColor.equals(""))
            return vehicleImageString;

        // This runs before the colour chain, so DEEPBLUE turns into BLUE only for these two codes;
        // other codes keep DEEPBLUE.
        if (vehicleCode.equals("KXX") || vehicleCode.equals("5XX")) {

            if (vehicleColor.equals("W_VHCCOLOR_DEEPBLUE")) {
                vehicleColor = "W_VHCCOLOR_BLUE";
            }
            vehicleCode = "P3R";
        }


        // At most one mapping applies, and colours not listed, including the BLUE set above, pass
        // through unchanged.
        if (vehicleColor.equals("W_VHCCOLOR_PANTHER")){
            vehicleColor = "W_VHCCOLOR_BLACK";

        } else if (vehicleColor.equals("W_VHCCOLOR_MOONDUST") || vehicleColor.equals("W_VHCCOLOR_INGOT") || vehicleColor.equals("W_VHCCOLOR_TECTONIC")){
            vehicleColor = "W_VHCCOLOR_SILVER";

        } else if (vehicleColor.equals("W_VHCCOLOR_FROZWHITE") || vehicleColor.equals("W_VHCCOLOR_WHITEPLAT")){
            vehicleColor = "W_VHCCOLOR_PLATWHITE";

        } else if (vehicleColor.equals("W_VHCCOLOR_MAGNETIC")){
            vehicleColor = "W_VHCCOLOR_GREY";

        } else if (vehicleColor.equals("W_VHCCOLOR_RED")){
            vehicleColor = "W_VHCCOLOR_RUBYRED";

        } else if (vehicleColor.equals("W_VHCCOLOR_BRONZE")){
            vehicleColor = "W_VHCCOLOR_BORDRESRV";
        }

        vehicleImageString = "www/img/vehicles/" + vehicleModelYear + "-" +
				vehicleCode + "-" +
				vehicleColor + ".png";

        return vehicleImageString;
    }




    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasGas() {
        return hasGas;
    }

    @Override
    public boolean hasEv() {
        return hasEv;
    }

    @Override
    public String getDistanceUnit() {
        return distanceUnit;
    }

    /**
     * Returns def when text does not parse as a float; the empty text that optString gives for a
     * missing key is one such case.
     */
    private float parseFloat(String text, float def) {
        try {
            def = Float.parseFloat(text);
        } catch (NumberFormatException e) {}
        return def;
    }

    /**
     * The country is read before the battery type because the conversion factor it sets is used
     * inside the battery switch.
     */
    public MFMVehicle(JSONObject jsonObject) {

        this.name = jsonObject.optString( "vehiclenickname", "Ford Vehicle");
        this.vin = jsonObject.optString( "vin");
        this.chargeStatus = jsonObject.optString( "chargeStatus", "Unknown");

        // A fast-charge status overrides chargeStatus only when it is exactly W_CHGSTAT_FASTCHG;
        // any other value, including the Unknown default, leaves the first one in place.
        String fastCharge = jsonObject.optString("fastChargeStatus", "Unknown");
        if (fastCharge != null && fastCharge.equals("W_CHGSTAT_FASTCHG"))
            this.chargeStatus = fastCharge;

        this.plugStatus = jsonObject.optString("plugStatus", "W_PLUGSTAT_UNKNOWN");

        this.lastUpdatedTimeString = jsonObject.optString("LASTUPDATEDTIMESTRING", "Unknown");

        final String country = jsonObject.optString("country");
        // Both branches overwrite this initial 0, so it never reaches a range.
        float distanceConversion = 0.0f;
        switch (country) {
            // Only this country switches to miles; any other value, including empty text, keeps
            // kilometres with factor 1.
            case "W_COUNTRY_US":
                this.distanceUnit = "distanceUnitMiles";
                // kilometres to miles
                distanceConversion = 0.62137F;
                break;

            default:
                this.distanceUnit = "distanceUnitKilometers";
                distanceConversion =  1.0f;
                break;
        }
        String batteryDisplayType = jsonObject.optString( "BATTERYDISPLAYTYPE");
        // Each branch assigns all six final fields, because Java requires a final field to be set
        // exactly once on every path; e.g. PHEV with fuelLevel "50", FUELDTE "200" and country
        // W_COUNTRY_US gives gasPercent 0.5 and gasDistance 124.274.
        switch (batteryDisplayType) {
            case "PHEV":
                this.hasEv =  true;
                this.hasGas =  true;
                this.gasPercent =  parseFloat(jsonObject.optString("fuelLevel"), 0) / 100.0F;
                this.gasDistance =  parseFloat(jsonObject.optString("FUELDTE"), 0) * distanceConversion;
                this.evPercent =  parseFloat(jsonObject.optString("stateOfCharge"), 0) / 100.0F;
                this.evDistance =  parseFloat(jsonObject.optString("ELECTRICDTE"), 0) * distanceConversion;
                break;
            case "BEV":
                this.hasEv =  true;
                this.hasGas =  false;
                this.gasPercent =  0.0F;
                this.gasDistance =  0.0F;
                this.evPercent =  parseFloat(jsonObject.optString("stateOfCharge"), 0) / 100.0F;
                this.evDistance =  parseFloat(jsonObject.optString("ELECTRICDTE"), 0) * distanceConversion;
                break;

            // Any type other than PHEV or BEV, including empty text, clears both flags and all
            // levels.
            default:
                this.hasEv =  false;
                this.hasGas =  false;
                this.gasPercent =  0.0F;
                this.gasDistance =  0.0F;
                this.evPercent =  0.0F;
                this.evDistance =  0.0F;
                break;
        }
        this.latitiude =  parseFloat(jsonObject.optString( "LATITUDE"), 0);
        this.longitude =  parseFloat(jsonObject.optString( "LONGITUDE"), 0);
        this.vehicleColor =  jsonObject.optString( "vehiclecolor");
        this.vehicleModelYear =  jsonObject.optString( "MODELYEAR");
        this.vehicleCode =  jsonObject.optString( "MODELCODE");
        this.batteryHealth =  jsonObject.optString( "BATTERYHEALTH").equals("W_STATUS_GOOD");
        this.batteryPerformance =  jsonObject.optString( "BATTERYPERFORMANCE").equals("W_STATUS_GOOD");
        this.tirePressure =  jsonObject.optString( "TIREPRESSURE").equals("W_STATUS_GOOD");

        String odometerReading = jsonObject.optString( "ODOMETER");
        // "@nil" or an empty value means no reading and is stored as 0. A fractional reading keeps
        // its whole part, and other text that does not parse is stored as 0.
        if ((odometerReading.contains( "@nil" )) || (odometerReading.equals(""))) {
            this.odometerReading =  0;
        } else {

            // The value is read from the JSON again rather than from the local variable; casting a
            // float beyond the int range clamps it to Integer.MAX_VALUE or MIN_VALUE.
            this.odometerReading =  (int) parseFloat(jsonObject.optString( "ODOMETER"), 0);

        }

        this.timezone = jsonObject.optString("timezone");
        this.vehicleUpdatedTimeDiff = jsonObject.optInt( "updateTimeDiff");
        this.timeToFullCharge = jsonObject.optString("NEXTCHARGEENDTIME");
        this.isNRGVehicle = jsonObject.optInt( "isNRGVehicle", 0);
        this.batteryDisplayType =  jsonObject.optString( "BATTERYDISPLAYTYPE");
        this.pref24Hr = jsonObject.optString("pref24Hr");



    }

    @Override
    public String toString() {
        return "Vehicle{" +
                "name='" + name + '\'' +
                ", vin='" + vin + '\'' +
                ", hasGas=" + hasGas +
                ", hasEv=" + hasEv +
                ", distanceUnit='" + distanceUnit + '\'' +
                ", gasPercent=" + gasPercent +
                ", gasDistance=" + gasDistance +
                ", evPercent=" + evPercent +
                ", evDistance=" + evDistance +
                ", chargeStatus='" + chargeStatus + '\'' +
                ", latitiude=" + latitiude +
                ", longitude=" + longitude +
                ", vehicleColor=" + vehicleColor +
                ", vehicleCode=" + vehicleCode +
                ", vehicleModelYear=" + vehicleModelYear +
                ", batteryHealth=" + batteryHealth +
                ", batteryPerformance=" + batteryPerformance +
                ", tirePressure=" + tirePressure +
                ", odometerReading=" + odometerReading +
                ", timezone=" + timezone +
                ", vehicleUpdatedTimeDiff=" + vehicleUpdatedTimeDiff +
                ", timeToFullCharge=" + timeToFullCharge +
                ", isNRGVehicle=" + isNRGVehicle +
                ", batteryDisplayType=" + batteryDisplayType +
                ", pref24Hr=" + pref24Hr +
                '}';
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in MFMVehicle(Parcel) field for field.
        dest.writeString(this.name);
        dest.writeString(this.vin);
        // Booleans travel as arrays, and the reader must pass an array of the same length, 2 here
        // and 3 below, since readBooleanArray rejects a size mismatch.
        dest.writeBooleanArray(new boolean[]{this.hasGas, this.hasEv});
        dest.writeString(this.distanceUnit);
        dest.writeFloat(this.gasPercent);
        dest.writeFloat(this.gasDistance);
        dest.writeFloat(this.evPercent);
        dest.writeFloat(this.evDistance);
        dest.writeString(this.chargeStatus);
        dest.writeFloat(this.latitiude);
        dest.writeFloat(this.longitude);
        dest.writeString(this.vehicleColor);
        dest.writeString(this.vehicleCode);
        dest.writeString(this.vehicleModelYear);
        dest.writeBooleanArray(new boolean[]{this.batteryHealth, this.batteryPerformance, this.tirePressure});
        dest.writeInt(this.odometerReading);
        dest.writeString(this.timezone);
        dest.writeInt(this.vehicleUpdatedTimeDiff);
        dest.writeString(this.timeToFullCharge);
        dest.writeInt(this.isNRGVehicle);
        dest.writeString(this.batteryDisplayType);
        dest.writeString(this.pref24Hr);
        // These two go last, so the private constructor reads them last too.
        dest.writeString(this.plugStatus);
        dest.writeString(this.lastUpdatedTimeString);
    }


    /**
     * Used only by CREATOR to rebuild a vehicle from a parcel; every read mirrors one write in
     * writeToParcel.
     */
    private MFMVehicle(Parcel in) {

        this.name = in.readString();
        this.vin = in.readString();
        boolean[] bools = new boolean[2];
        in.readBooleanArray(bools);
        this.hasGas = bools[0];
        this.hasEv = bools[1];
        this.distanceUnit = in.readString();
        this.gasPercent = in.readFloat();
        this.gasDistance = in.readFloat();
        this.evPercent = in.readFloat();
        this.evDistance = in.readFloat();
        this.chargeStatus = in.readString();
        this.latitiude = in.readFloat();
        this.longitude = in.readFloat();
        this.vehicleColor = in.readString();
        this.vehicleCode =  in.readString();
        this.vehicleModelYear = in.readString();

        bools = new boolean[3];
        in.readBooleanArray(bools);
        this.batteryHealth = bools[0];
        this.batteryPerformance = bools[1];
        this.tirePressure = bools[2];

        this.odometerReading = in.readInt();
        this.timezone = in.readString();
        this.vehicleUpdatedTimeDiff = in.readInt();
        this.timeToFullCharge = in.readString();
        this.isNRGVehicle = in.readInt();
        this.batteryDisplayType = in.readString();
        this.pref24Hr = in.readString();
        this.plugStatus = in.readString();
        this.lastUpdatedTimeString = in.readString();
        
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild MFMVehicle objects
     * from a Parcel.
     */
    public static final Parcelable.Creator<MFMVehicle> CREATOR
            = new Parcelable.Creator<MFMVehicle>() {
        public MFMVehicle createFromParcel(Parcel in) {
            return new MFMVehicle(in);
        }

        // Returns an array of nulls for the framework to fill.
        public MFMVehicle[] newArray(int size) {
            return new MFMVehicle[size];
        }
    };

    /**
     * Returns the straight-line distance in metres from the given point to the vehicle, or -1 when
     * either input lies outside ±90 or ±180. These bounds are inclusive, unlike those in
     * checkVehicleHasValidGPS.
     */
    public double getDistanceFromCar( double latitude, double longitude)
    {
        if( !(latitude > 90) && !(latitude < -90) &&
                !(longitude > 180) && !(longitude < -180)) {
            // Seeded with -1; distanceBetween writes the distance into the first slot.
            float[] results = { -1 };
            Location.distanceBetween( latitude, longitude, getLatitiude(), getLongitude(), results );
            return results[ 0 ];
        }else {
            return -1;
        }
    }
}
