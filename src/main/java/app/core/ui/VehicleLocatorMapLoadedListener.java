/*
 * Once the map has loaded, adds the vehicle marker and, when the device location is known,
 * animates the camera so both points fit on screen.
 */
package app.core.ui;

import com.melbevan.mfm.activities.VehicleLocatorActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class VehicleLocatorMapLoadedListener implements GoogleMap.OnMapLoadedCallback {
    public final VehicleLocatorActivity activity;

    @Override
    public void onMapLoaded() {
        this.activity.vehicleMarker = this.activity.map.addMarker(this.activity.createVehicleMarkerOptions(this.activity.vehicle));
        // Without a device location the camera is left where it is and only the marker is added.
        if (this.activity.deviceLocation != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(this.activity.deviceLocation.getLatitude(), this.activity.deviceLocation.getLongitude()));
            builder.include(new LatLng(this.activity.vehicle.getLatitiude(), this.activity.vehicle.getLongitude()));
            LatLngBounds latLngBounds = builder.build();
            // newLatLngBounds needs the map's size, which is known once the map has loaded; 200 is
            // the padding around the bounds in pixels.
            this.activity.map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 200));
        }
    }

    public VehicleLocatorMapLoadedListener(VehicleLocatorActivity activity) {
        this.activity = activity;
    }
}
