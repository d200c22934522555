package app.core;

import com.google.android.gms.maps.model.LatLng;

public abstract class StationFinder {
    /**
     * Plain map coordinates; status stays null until a listener is set.
     */
    public LatLng position;
    public LatLng destination;
    public LatLng origin;
    public SearchQueryListener status = null;
}
