// Stand-in for Google Play services maps' OnMapReadyCallback (com.google.android.gms:play-services-maps, not
// served here): told when a MapFragment's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
