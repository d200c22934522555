/*
 * Starts a place search when the user submits text in a SearchView, passing the map's visible
 * bounds and current position to the StationFinder it was built with, which must be a PlaceSearch.
 * The constructor registers this listener on that finder, through which the search tasks reach the
 * controller.
 */
package app.core;

import android.widget.SearchView;

import app.core.ui.MapDataListener;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class SearchQueryListener implements SearchView.OnQueryTextListener {
    public StationFinder host;
    public MapDataListener controller;

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        LatLngBounds bounds = controller.getVisibleBounds();
        LatLng here = controller.getCurrentLatLng();
        // Without a current position no search starts.
        if (here == null) return false;
        controller.showLoading();
        PlaceSearch search = (PlaceSearch) host;
        search.northeast = bounds.northeast;
        search.southwest = bounds.southwest;
        search.here = here;
        search.new AddressSearchTask(query).execute();
        return false;
    }

    public SearchQueryListener(StationFinder host, MapDataListener controller) {
        this.host = host;
        this.controller = controller;
        host.listener = this;
    }
}
