/*
 * Holds one charging location read from a JSON object with upper-case keys. The coordinates are
 * parsed into floats, and the name and address parts are kept as text. getFullAddress joins the
 * address parts into one display line, and getLatLng turns the coordinates into a map point.
 */
package com.melbevan.cs.objects;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class ChargeProfile {
    /**
     * Class.toString adds a "class " prefix, so this reads "class
     * com.melbevan.cs.objects.ChargeProfile".
     */
    public static String TAG = ChargeProfile.class.toString();

    public float latitude;
    public float longitude;
    public String locationName;
    public int locationType;
    public String streetAddress;
    public String city;
    public String state;
    public String zip;
    public String country;

    /**
     * optString gives empty text for every string key missing from obj, so no field here is null;
     * missing or unparsable coordinates become 0.
     */
    public ChargeProfile( JSONObject obj ) {
        this.latitude = parseFloat( obj.optString( "LATITUDE" ), 0 );
        this.longitude = parseFloat( obj.optString( "LONGITUDE" ),  0 );
        this.locationName = obj.optString( "LOCATIONNAME" );
        this.streetAddress = obj.optString( "STREETADDRESS" );
        this.city = obj.optString( "CITY" );
        this.state = obj.optString( "STATE" );
        this.country = obj.optString( "COUNTRY" );
        this.zip = obj.optString( "ZIPCODE" );
        // A missing or non-numeric type reads as 0.
        this.locationType = obj.optInt( "LOCATIONTYPE" );
    }

    /**
     * The text parameter holds the value text, not a JSON key. Returns def when it does not parse,
     * e.g. "abc" gives def and "12.5" gives 12.5.
     */
    private float parseFloat(String text, float def) {
        try {
            def = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            // def is returned unchanged.
        }
        return def;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    // Parts containing "@nil" are missing values and are skipped
    public String getFullAddress() {
        // Joins street, city, state and country in that order and leaves out zip and name; e.g.
        // street "@nil", city "Austin", state "TX", country "US" gives "Austin, TX, US".
        String address = "";
        if (!streetAddress.contains( "@nil") ) {
            address += streetAddress;
        }
        if (!city.contains( "@nil" )) {
            // The comma goes in only once something has been added, so the first kept part has no
            // leading separator.
            address += address.isEmpty()?city:", " + city;
        }
        if (!state.contains( "@nil" )) {
            address += address.isEmpty()?state:", " + state;
        }
        if (!country.contains( "@nil" )) {
            address += address.isEmpty()?country:", " + country;
        }

        return address;
    }

    /**
     * Missing coordinates arrive here as 0 and give the point 0,0; the floats widen to double for
     * LatLng.
     */
    public LatLng getLatLng() {
        return new LatLng(this.latitude, this.longitude);
    }

    public float getLatitude() {
        return latitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getLocationType() {
        return locationType;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getState() {
        return state;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public String toString() {
        // Puts each field on its own line after the class label.
        return "ChargeProfile{" +
                "\nlatitude:" + latitude +
                "\nlongitude:" + longitude +
                "\nlocationName:" + locationName +
                "\nlocationType:" + locationType +
                "\nstreetAddress:" + streetAddress +
                "\ncity:" + city +
                "\nstate:" + state +
                "\nzip:" + zip
                ;
    }


}
