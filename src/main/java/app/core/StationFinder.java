package app.core;

import com.google.android.gms.maps.model.LatLng;

public abstract class StationFinder {
    /**
     * Plain map coordinates; listener stays null until a listener is set.
     */
    public LatLng here;
    public LatLng northeast;
    public LatLng southwest;
    public SearchQueryListener listener = null;
}
