package com.melbevan.cs.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, from Android's LocationManager. getLastLocation reads it only
 * between connect and disconnect.
 */
public class LocationClient {

    public final Context context;

    public LocationManager locationManager;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void connect() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void disconnect() {
        locationManager = null;
    }

    /**
     * Returns the newest last known location of the enabled providers, or null when none is known,
     * the client is not connected or location permission is missing.
     */
    public Location getLastLocation() {
        LocationManager manager = locationManager;
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // No location permission: nothing is known.
            }
        }
        return best;
    }
}
