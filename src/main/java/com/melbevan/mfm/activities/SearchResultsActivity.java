/*
 * Shows address search results, each annotated for electric-vehicle charging. onCreate binds the
 * localized views and reads the map bounds, stations, vehicle and any initial addresses from the
 * intent extras into one SearchResult. Address queries typed into the SearchView go to a
 * SearchQueryListener built with a PlaceSearch and this activity. onAddressesFound writes into
 * each Address's extras the nearest station within a radius, the distance to the car, a marker
 * colour and the car's distance unit. It then sorts the list and shows it. A WebView menu bar
 * loads a local page, and some of its links are handed to AppFacade behind a loading overlay.
 */
package com.melbevan.mfm.activities;

import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import app.core.AppFacade;
import app.core.ChargeStation;
import app.core.PlaceSearch;
import app.core.SearchQueryListener;
import app.core.SearchResult;
import app.core.ui.LifecycleActivity;
import app.core.ui.MapDataListener;

import com.melbevan.cs.util.CommonUtils;
import com.melbevan.cs.util.Storage;
import com.melbevan.cs.util.VehicleAPI;
import com.melbevan.mfm.POIResultListView;
import com.melbevan.mfm.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;

public class SearchResultsActivity extends LifecycleActivity implements MapDataListener {

    /**
     * Static handle to the latest created activity, set in onCreate; this class never clears it.
     */
    public static SearchResultsActivity instance;
    public Storage storage;
    public WebView menuWebView;
    public Button mapButton;
    public POIResultListView resultListView;
    public Button backButton;
    public SearchView searchView;
    /**
     * Static, so it is shared by every instance: true between onResume and onPause.
     */
    public static boolean resumed = false;

    /**
     * Filled from the "mapBounds" extra and returned by getVisibleBounds; it stays null when that
     * extra is absent.
     */
    public LatLngBounds mapBounds;
    public LinearLayout menuBar;

    public TextView titleTextView;
    /**
     * Holds the stations and vehicle from the intent plus the latest addresses; each non-empty
     * onAddressesFound call replaces the addresses.
     */
    public SearchResult searchData;
    public TextView noResultsTextView;
    public LinearLayout noResultsContainer;

    /**
     * From the "carStatus" extra; getCurrentLatLng dereferences it, so that method needs the extra
     * to have been sent.
     */
    public VehicleAPI.Vehicle vehicle;

    public FrameLayout progressView;
    public ImageView spinnerImage;
    public FrameLayout loadingBackground;
    public Animation spinnerAnimation;

    /**
     * Create the main layout and sub components
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SearchResultsActivity me = this;
        instance = this;
        setContentView(R.layout.activity_search_results);

        storage = new Storage(this);
        final Resources localizedResources = CommonUtils.getLocalizedResources(storage.getLocale(), getResources());

        resultListView = (POIResultListView) findViewById(R.id.resultListView);
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setQueryHint(localizedResources.getString(R.string.PC_STATION_FINDER_FIND_ADDRESS));

        mapButton = (Button) findViewById(R.id.mapButton);
        mapButton.setText(localizedResources.getString(R.string.ANTXTRIP10));

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(localizedResources.getString(R.string.ANTXTRIP12));

        noResultsTextView = (TextView) findViewById(R.id.noResultsTextView);
        noResultsTextView.setText(localizedResources.getString(R.string.ANTXTRIP23));
        noResultsContainer = (LinearLayout) findViewById(R.id.noResultsContainer);

        backButton = (Button) findViewById(R.id.backButton);
        menuBar = (LinearLayout) findViewById(R.id.falseMenuBar);

        progressView = (FrameLayout) findViewById(R.id.progressView);
        spinnerImage = (ImageView) findViewById(R.id.spinner);
        spinnerAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
        // Repeats without end, so the spinner keeps turning until onAddressesFound clears the
        // animation.
        spinnerAnimation.setRepeatCount(Animation.INFINITE);
        loadingBackground = (FrameLayout) findViewById(R.id.loadingBackground);

        // Each key below is optional, but the bundle itself is dereferenced, so the launching
        // intent must carry extras.
        Bundle b = getIntent().getExtras();
        ArrayList<Address> addresses = new ArrayList<Address>();

        searchData = new SearchResult();

        searchView.setOnQueryTextListener(new SearchQueryListener(new PlaceSearch(), me));

        if (b.containsKey("mapBounds"))
            mapBounds = b.getParcelable("mapBounds");

        if (b.containsKey("plugsharePoints")) {
            ArrayList<ChargeStation> stations =
                    b.getParcelableArrayList("plugsharePoints");
            searchData.stations = stations;
        }

        if (b.containsKey("carStatus")) {
            vehicle = b.getParcelable("carStatus");
            searchData.vehicle = vehicle;
        }

        // This comes after stations and vehicle are stored because onAddressesFound reads
        // searchData.stations and searchData.vehicle.
        if (b.containsKey("addressResult")) {
            onAddressesFound(b.getParcelableArrayList("addressResult"));
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.finish();
            }
        });

        menuWebView = (WebView) findViewById(R.id.menuWebView);
        String path = "file:///android_asset/www/webapp/content/mfm/app/mobile/menu-bar.html";
        menuWebView.loadUrl(path);

        menuWebView.setWebViewClient(new WebViewClient() {

            // Once menu-bar.html has loaded, hide the placeholder menu bar.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished fires for every page the WebView loads, so the placeholder is
                // hidden only for the menu page itself.
                if (url.contains("menu-bar.html")) {
                    menuBar.setVisibility(View.GONE);
                }
            }

            // Overrides specific URLs on menu-bar.html, handles special cases.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating, and AppFacade loads these
                // three pages instead. The results page instead finishes this activity and still
                // falls through to default handling.
                if (url.contains("remote-energy-report.html")) {
                    openMenuUrl(url);
                    return true;
                } else if (url.contains("remote-control.html")) {
                    openMenuUrl(url);
                    return true;
                } else if (url.contains("more-menu.html")) {
                    openMenuUrl(url);
                    return true;
                }else if (url.contains("charging-stations-results.html")) {
                    finish();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Shows the same overlay as showLoading after handing the URL off.
            // overridePendingTransition(0, 0) suppresses the transition animation. The method
            // always returns true.
            public final boolean openMenuUrl(String menuUrl) {
                AppFacade.staticLoadUrl(menuUrl);
                progressView.setVisibility(View.VISIBLE);
                spinnerImage.startAnimation(spinnerAnimation);
                loadingBackground.setAlpha(0.75f);
                overridePendingTransition(0, 0);
                return true;
            }
        });

    }

    @Override
    public void showLoading(){
        progressView.setVisibility(View.VISIBLE);
        spinnerImage.startAnimation(spinnerAnimation);
        loadingBackground.setAlpha(0.75f);
    }

    /**
     * Sets adresses from passed results.
     * @param results ArrayList of Address results to populate results with.
     */
    @Override
    public void onAddressesFound(ArrayList<Address> results) {
        // The overlay is hidden before the empty check so that it also disappears when nothing is
        // found.
        progressView.setVisibility(View.GONE);
        spinnerImage.clearAnimation();
        loadingBackground.setAlpha(0.0f);
        // On an empty list, searchData.addresses and the list view's rows are left as they were.
        if (results.isEmpty()) {
            resultListView.setVisibility(View.GONE);
            noResultsContainer.setVisibility(View.VISIBLE);
            return;
        } else {
            noResultsContainer.setVisibility(View.GONE);
            resultListView.setVisibility(View.VISIBLE);
        }

        searchData.addresses = results;

        ArrayList<Address> addressResults = searchData.addresses;
        ArrayList<ChargeStation> stations = searchData.stations;
        ArrayList<Address> addressResultsToAdd = new ArrayList<Address>();

        // First pass: minDist tracks the closest station seen so far, but a station is stored only
        // when it is also inside the radius. For example, stations at 7000 m and then 3000 m give
        // minDist 7000 with nothing stored, then store the 3000 m station. With no station in
        // range, or an empty station list, the keys are not written.
        for (Address a : addressResults) {
            float minDist = Float.MAX_VALUE;
            // distanceBetween puts the distance in metres at index 0; the larger array leaves room
            // for the bearings it may also write.
            float [] addressToStationResults = new float[3];

            // Store the closest charging station and distance to that charging station to this
            // address.
            for (ChargeStation station : stations) {
                Location.distanceBetween(a.getLatitude(), a.getLongitude(),
                        station.getLatitude(), station.getLongitude(), addressToStationResults);

                if (addressToStationResults[0] < minDist) {
                    Bundle bundle = a.getExtras();

                    if (bundle == null)
                        bundle = new Bundle();

                    // Only stations within a fixed radius (in meters) are remembered.
                    if (addressToStationResults[0] < 5165.994f) {
                        bundle.putParcelable("closestChargeStation", station);
                        bundle.putFloat("closestChargeDist", addressToStationResults[0]);
                    }
                    a.setExtras(bundle);
                    minDist = addressToStationResults[0];
                }
            }

            addressResultsToAdd.add(a);
        }

        searchData.addresses = addressResultsToAdd;
        VehicleAPI.Vehicle car = searchData.vehicle;

        // Get current latlng of the vehicle.
        LatLng vehicleLatLng = new LatLng(car.getLatitiude(), car.getLongitude());
        // Second pass: every address gets "distanceToCar" in metres, measured to the vehicle from
        // the intent.
        float [] distToCarResults = new float [3];
        addressResultsToAdd = new ArrayList<Address>();

        for (Address address : searchData.addresses) {
            Location.distanceBetween(address.getLatitude(), address.getLongitude(),
                    vehicleLatLng.latitude, vehicleLatLng.longitude, distToCarResults);

            Bundle bundle = address.getExtras();

            if (bundle == null)
                bundle = new Bundle();

            bundle.putFloat("distanceToCar", distToCarResults[0]);
            address.setExtras(bundle);
            addressResultsToAdd.add(address);
        }

        searchData.addresses = addressResultsToAdd;

        addressResultsToAdd = new ArrayList<Address>();
        for (Address address : searchData.addresses) {
            // No null check is needed here because the second pass gave every address an extras
            // bundle.
            Bundle bundle = address.getExtras();

            if (car.hasGas()) {
                // Blue
                bundle.putInt("poiColor", Color.parseColor("#00B0DF"));
            } else {
                // Green / Yellow / Red
                // distanceToCar is in metres: it is converted to the unit of the car's range.
                float dist = CommonUtils.distanceConversionForMeters(bundle.getFloat("distanceToCar"),
                        "distanceUnitKilometers".equals(car.getDistanceUnit()));

                // For example, with a range of 100: 101 is red, 95 is yellow, and 90 or less is
                // green.
                if (dist > car.getEvDistance()){
                    // Red
                    bundle.putInt("poiColor", Color.RED);
                } else if (dist > car.getEvDistance() - 10){
                    // Yellow
                    bundle.putInt("poiColor", Color.YELLOW);
                } else{
                    // Green
                    bundle.putInt("poiColor", Color.GREEN);
                }
            }

            address.setExtras(bundle);
            addressResultsToAdd.add(address);
        }

        searchData.addresses = addressResultsToAdd;

        addressResultsToAdd = new ArrayList<Address>();
        for (Address a : searchData.addresses) {
            Bundle bundle = a.getExtras();

            if (bundle == null)
                bundle = new Bundle();

            // The key "isMetric" holds the car's distance-unit string as returned, not a boolean.
            bundle.putString("isMetric", car.getDistanceUnit());
            a.setExtras(bundle);
            addressResultsToAdd.add(a);
        }

        searchData.addresses = addressResultsToAdd;

        // Reset the list, then show the sorted results.
        ArrayList<Address> sortedResults = searchData.addresses;
        // The old rows are cleared and the list scrolled to the top before the new, sorted list is
        // handed to showResults.
        resultListView.adapter.clear();
        resultListView.results = new ArrayList<>();
        resultListView.adapter.notifyDataSetChanged();
        resultListView.smoothScrollToPosition(0);
        Collections.sort(sortedResults, resultListView.new DistanceComparator());
        resultListView.results = sortedResults;
        resultListView.showResults();
    }

    @Override
    public LatLng getCurrentLatLng() {
        return new LatLng(vehicle.getLatitiude(), vehicle.getLongitude());
    }

    @Override
    public LatLngBounds getVisibleBounds(){
        return mapBounds;
    }

   @Override
   public void onResume(){
        super.onResume();
        resumed = true;
   }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Timers are synced only when the activity is paused without finishing.
        if (!this.isFinishing()) {
            AppFacade.staticSyncTimers();
        }
    }

}
