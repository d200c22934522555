// Stand-in for Google Play services location's LocationServices (com.google.android.gms:play-services-location,
// not served here): hands out the fused location client, here backed by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
