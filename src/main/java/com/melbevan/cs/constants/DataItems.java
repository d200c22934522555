/*
 * Defines keys for shared data items. Values starting with "/" are path-style keys such as
 * "/active/vehicle" and "/range/ev", and the others are plain field names such as "vehiclejson"
 * and "isAuthenticated". The class is final and holds only static constants.
 */
package com.melbevan.cs.constants;

public final class DataItems
{
    public static final String ACTIVE_VEHICLE = "/active/vehicle";
    public static final String ACTIVE_IMAGE = "/active/image";
    public static final String LAST_TRIP = "/last/trip";
    public static final String STATUS = "/status";

    public static final String VEHICLEIMAGEASSET = "vehicleimageasset";
    public static final String VEHICLEJSON = "vehiclejson";
    public static final String LASTTRIPJSON = "lasttripjson";
    public static final String LOCALE = "locale";
    public static final String PREF_24_HOUR = "pref24Hr";
    public static final String IS_EUROPE = "isEurope";

    public static final String IS_AUTHENICATED = "isAuthenticated";
    public static final String PENDING_AUTH = "pendingAuth";

    public static final String RANGE_EV = "/range/ev";
    public static final String RANGE_GAS = "/range/gas";
    public static final String LOCATION = "/location";
    public static final String CHARGE_STATUS = "chargeStatus";
    public static final String MAP = "map";
    public static final String PERCENT = "percent";
    public static final String ADDRESS = "address";
    public static final String DISTANCE = "distance";
    public static final String DISTANCE_UNIT = "distanceUnit";
    /**
     * Two key names for the possible unit choices, kept separate from the DISTANCE_UNIT key
     * itself.
     */
    public static final String DISTANCE_UNIT_KILOMETERS = "distanceUnitKilometers";
    public static final String DISTANCE_UNIT_MILES = "distanceUnitMiles";
    public static final String TIME_TO_FULL_CHARGE = "timeToFullCharge";

    public static final String HAS_EV = "hasEv";
    public static final String HAS_GAS = "hasGas";
    public static final String HAS_GPS_ACCESS = "hasGpsAccess";
    public static final String HAS_REMOTE_COMMAND_ACCESS = "hasRemoteCommandAccess";

    /**
     * A sentinel string for the case where there is no data; it is a plain word rather than a
     * path, so it cannot collide with the path keys above.
     */
    public static final String NO_DATA = "NO_DATA";
}
