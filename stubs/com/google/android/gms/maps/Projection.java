// Stand-in for Google Play services maps' Projection (com.google.android.gms:play-services-maps, not served here):
// the region the camera shows, on the same scale CameraUpdate fits bounds with (the view spans 360 / 2^zoom
// degrees each way around the camera target).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double half = 180 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        LatLng southwest = new LatLng(Math.max(-90, target.latitude - half), wrap(target.longitude - half));
        LatLng northeast = new LatLng(Math.min(90, target.latitude + half), wrap(target.longitude + half));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double wrap(double longitude) {
        return ((longitude + 540) % 360) - 180;
    }
}
