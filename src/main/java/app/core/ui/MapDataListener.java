/*
 * A callback contract for a map screen: it receives geocoded addresses, shows a loading state, and
 * exposes the current position and the visible bounds.
 */
package app.core.ui;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public interface MapDataListener {
    void onAddressesFound(ArrayList<Address> addresses);

    void showLoading();

    LatLng getCurrentLatLng();

    LatLngBounds getVisibleBounds();
}
