/*
 * Shows the station finder map. On creation it reads the stored active vehicle and an optional
 * focus station from the intent, wires the toolbar, search and legend, and asks for the map
 * asynchronously. onMapReady draws the car, places the camera and starts two background fetches.
 * Only the vehicle fetch, once done, starts the station fetch around the car or the focus station,
 * so stations always follow the vehicle refresh. Results arrive on the main thread through
 * onPostExecute and replace the station markers, while charge profile pins are only added. A
 * static instance lets finishAllScreens close this screen along with the screens opened from it.
 */
package com.melbevan.mfm.activities;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.core.AppFacade;
import app.core.ChargeStation;
import app.core.ChargingStation;
import app.core.PlaceSearch;
import app.core.SearchQueryListener;
import app.core.dialog.MapLegendDialog;
import app.core.security.PinManager;
import app.core.strings.I18nFacade;
import app.core.ui.LifecycleActivity;
import app.core.ui.MapDataListener;
import app.core.ui.StationFinderLocationListener;
import app.core.ui.StationFinderLogoutRunnable;
import app.core.ui.StationFinderLogoutTask;
import app.ui.map.MarkerIconFactory;

import com.melbevan.cs.exceptions.AdminPermissionsError;
import com.melbevan.cs.objects.ChargeProfile;
import com.melbevan.cs.objects.MFMVehicle;
import com.melbevan.cs.util.AppTimer;
import com.melbevan.cs.util.FordAPI;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native station finder: the car, the charge stations near it from the station feed, the user's
 * charge locations, the EV-range ring, a place search and the map legend.
 */
public class StationFinderActivity extends LifecycleActivity
        implements OnMapReadyCallback, MapDataListener, MapLegendDialog.MapLegendDialogListener {

    /**
     * The station feed: GET STATION_FEED_URL?latitude=..&longitude=..&radius=.. (km) answers a JSON
     * array of the station objects that ChargingStation parses. Nothing is fetched while unset.
     */
    public static String STATION_FEED_URL = null;
    /**
     * Sent to the feed as an integer number of kilometres.
     */
    public static final int STATION_RADIUS_KM = 50;

    /**
     * Set in onCreate. onPause (when finishing) and onDestroy clear it only if it still points to
     * this activity; finishAllScreens clears it unconditionally.
     */
    public static StationFinderActivity instance;
    /**
     * True between onResume and onPause.
     */
    public static boolean isVisible = false;

    public Context context;
    public Storage storage;
    public I18nFacade strings;
    public MFMVehicle vehicle;
    public GoogleMap map;
    public MapFragment mapFragment;
    public MarkerIconFactory markerIconFactory;
    public Toolbar toolbar;
    public SearchView searchView;
    public ImageButton legendButton;
    /**
     * progressView, loadingBackground and spinner form the loading overlay that showLoading raises
     * and onAddressesFound takes down.
     */
    public FrameLayout progressView;
    public FrameLayout loadingBackground;
    public ImageView spinner;
    public Animation spinnerAnimation;

    /**
     * Null when there is no vehicle, when it lacks a valid GPS fix or when it sits at 0,0;
     * showEvRing needs it as the ring's centre.
     */
    public Marker vehicleMarker;
    public Circle evRing;
    /**
     * The station passed by POIDetailsActivity, centred on when the map is ready.
     */
    public ChargeStation focusStation;
    public ArrayList<ChargeStation> stations = new ArrayList<ChargeStation>();
    /**
     * Maps each drawn station marker back to its station so a tap can open its details. Car and
     * charge-profile markers are not in it, so onMarkerClick returns false for them and the map
     * falls back to its default handling.
     */
    public HashMap<Marker, ChargeStation> stationMarkers = new HashMap<Marker, ChargeStation>();
    public ArrayList<ChargeProfile> chargeProfiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_finder);
        instance = this;
        context = this;
        storage = new Storage(this);
        strings = I18nFacade.getInstance();
        markerIconFactory = new MarkerIconFactory(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.baseline_menu_24);
        ((TextView) toolbar.findViewById(R.id.topBarText)).setText(strings.translate("stationFinder:labels.stationFinderTitle"));
        findViewById(R.id.topTextButton).setVisibility(View.INVISIBLE);

        // A missing or unparsable stored vehicle leaves vehicle null, which showVehicle, the
        // legend button and getCurrentLatLng check for.
        try {
            vehicle = new MFMVehicle(new JSONObject(storage.getActiveVehicleJson()));
        } catch (JSONException e) {
            vehicle = null;
        }

        Intent intent = getIntent();
        // The class loader is set before reading the parcelable extra so that ChargeStation can be
        // resolved when it is unparcelled.
        intent.setExtrasClassLoader(ChargeStation.class.getClassLoader());
        // The extra's key is POIDetailsActivity's class name; when the extra is absent, there is
        // no focus station.
        focusStation = intent.getParcelableExtra(POIDetailsActivity.class.getName());

        progressView = (FrameLayout) findViewById(R.id.progressView);
        loadingBackground = (FrameLayout) findViewById(R.id.loadingBackground);
        spinner = (ImageView) findViewById(R.id.spinner);
        spinnerAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
        spinnerAnimation.setRepeatCount(Animation.INFINITE);
        progressView.setVisibility(View.GONE);

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setQueryHint(getResources().getString(R.string.PC_STATION_FINDER_FIND_ADDRESS));
        // This activity is passed in as the MapDataListener, whose showLoading, onAddressesFound,
        // getCurrentLatLng and getVisibleBounds it implements.
        searchView.setOnQueryTextListener(new SearchQueryListener(new PlaceSearch(), this));

        legendButton = (ImageButton) findViewById(R.id.bLegend);
        legendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are computed on each tap, so they reflect a vehicle refreshed by
                // VehicleFetchTask; a vehicle with both gas and EV drive counts as a plug-in
                // hybrid.
                boolean isPhev = vehicle != null && vehicle.hasGas() && vehicle.hasEv();
                boolean isNrg = vehicle != null && vehicle.checkVehicleIsNRGSubscriber();
                MapLegendDialog.newInstance(storage.hasEvRing(), isPhev, isNrg).show(getFragmentManager(), "map_legend");
            }
        });

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Everything that needs the map waits for onMapReady; until then, map is null and the show
        // methods return early.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        // The my-location layer is enabled only with a location permission granted, because
        // setMyLocationEnabled throws a SecurityException without one.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        map.setOnMyLocationButtonClickListener(new StationFinderLocationListener(this));
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                ChargeStation station = stationMarkers.get(marker);
                if (station == null) {
                    return false;
                }
                Intent details = new Intent(StationFinderActivity.this, StationDetailsActivity.class);
                // The extra key is ChargeStation.class.toString(), which includes the "class "
                // prefix, so the reading side has to use the same expression.
                details.putExtra(ChargeStation.class.toString(), station);
                startActivity(details);
                return true;
            }
        });

        showVehicle();
        // Camera priority: the focus station at zoom 14, otherwise the stored car at zoom 12,
        // otherwise the default location zoomed out to 3.
        if (focusStation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(focusStation.getLatitude(), focusStation.getLongitude()), 14));
        } else if (vehicleMarker != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(vehicleMarker.getPosition(), 12));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(VehicleLocatorActivity.DEFAULT_LOCATION, 3));
        }
        // The vehicle is fetched first: the stations are then fetched around its position.
        new VehicleFetchTask().execute();
        // execute() queues the task on AsyncTask's default serial executor, so its background work
        // runs after the vehicle fetch's; its pins do not depend on the car.
        new ChargeProfileFetchTask().execute();
    }

    /**
     * Draws the car and, when the stored choice is on, the EV-range ring around it.
     */
    public void showVehicle() {
        if (map == null) {
            return;
        }
        // The old marker is removed first so that a redraw after a vehicle refresh does not leave
        // a stale car pin.
        if (vehicleMarker != null) {
            vehicleMarker.remove();
            vehicleMarker = null;
        }
        // A position of exactly 0,0 is treated as no position even when the GPS is reported valid.
        if (vehicle != null && vehicle.checkVehicleHasValidGPS() && !(vehicle.getLatitiude() == 0 && vehicle.getLongitude() == 0)) {
            vehicleMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(vehicle.getLatitiude(), vehicle.getLongitude()))
                    .icon(markerIconFactory.createDefaultMarkerIcon(R.drawable.caractivity)));
        }
        // The ring is redrawn as well, since it is centred on the marker that was just replaced.
        showEvRing();
    }

    public void showEvRing() {
        if (evRing != null) {
            evRing.remove();
            evRing = null;
        }
        // The old ring is already gone, so when the map, the car marker, the stored toggle or an
        // EV drive is missing, no ring remains. A non-null vehicleMarker implies a non-null
        // vehicle.
        if (map == null || vehicleMarker == null || !storage.hasEvRing() || !vehicle.hasEv()) {
            return;
        }
        // The range is in the vehicle's own unit.
        boolean km = "distanceUnitKilometers".equals(vehicle.getDistanceUnit());
        // Converts the range to metres: 100 miles gives 160934.4 m, and 100 km gives 100000 m.
        double radius = vehicle.getEvDistance() * (km ? 1000.0 : 1609.344);
        evRing = map.addCircle(new CircleOptions()
                .center(vehicleMarker.getPosition())
                .radius(radius)
                .strokeColor(getResources().getColor(R.color.colorPrimary))
                .strokeWidth(4f)
                .fillColor(Color.argb(40, 0, 0, 255)));
    }

    public void showStations(ArrayList<ChargeStation> found) {
        // The fetched list is kept as is. The focus station is appended when the feed did not
        // return it (compared by equals), so it is drawn even outside the fetched radius.
        stations = found;
        if (focusStation != null && !stations.contains(focusStation)) {
            stations.add(focusStation);
        }
        // Without a map, the list is still kept, because onAddressesFound hands it to the search
        // results screen.
        if (map == null) {
            return;
        }
        // All old station markers go before redrawing, so each fetch replaces the set rather than
        // adding to it.
        for (Marker marker : stationMarkers.keySet()) {
            marker.remove();
        }
        stationMarkers.clear();
        for (ChargeStation station : stations) {
            boolean selected = focusStation != null && focusStation.equals(station);
            // The icon depends on the vehicle and on whether this is the focus station, and a
            // separate flag marks stations with DC fast charging.
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(station.getLatitude(), station.getLongitude()))
                    .title(station.name)
                    .snippet(station.address)
                    .icon(markerIconFactory.createMarkerIcon(station.markerIcon(vehicle, selected), station.dcFastCharge > 0)));
            stationMarkers.put(marker, station);
        }
    }

    public void showChargeProfiles(ArrayList<ChargeProfile> profiles) {
        chargeProfiles = profiles;
        if (map == null) {
            return;
        }
        // Profiles at exactly 0,0 have no known position and get no pin; without a map, the
        // profiles are stored but not drawn.
        for (ChargeProfile profile : profiles) {
            if (profile.latitude == 0 && profile.longitude == 0) {
                continue;
            }
            map.addMarker(new MarkerOptions()
                    .position(profile.getLatLng())
                    .title(profile.locationName)
                    .snippet(profile.getFullAddress())
                    .icon(markerIconFactory.createDefaultMarkerIcon(R.drawable.ic_legend_star)));
        }
    }

    @Override
    public void onLegendDismissed(DialogFragment dialog, boolean evRingEnabled) {
        // The choice is stored first because showEvRing reads the toggle back from storage.
        storage.setHasEvRing(evRingEnabled);
        showEvRing();
    }

    @Override
    public void onAddressesFound(ArrayList<Address> addresses) {
        // Takes down the overlay that showLoading raised before opening the results screen.
        progressView.setVisibility(View.GONE);
        spinner.clearAnimation();
        loadingBackground.setAlpha(0.0f);
        Intent results = new Intent(this, SearchResultsActivity.class);
        results.putParcelableArrayListExtra("addressResult", addresses);
        // getVisibleBounds reads the live map, which is null before onMapReady and after a
        // finishing onPause.
        results.putExtra("mapBounds", getVisibleBounds());
        results.putParcelableArrayListExtra("plugsharePoints", stations);
        results.putExtra("carStatus", vehicle);
        startActivity(results);
    }

    @Override
    public void showLoading() {
        progressView.setVisibility(View.VISIBLE);
        spinner.startAnimation(spinnerAnimation);
        loadingBackground.setAlpha(0.75f);
    }

    /**
     * The car's position; without a car no search can run, because the results screen measures
     * every place from it.
     */
    @Override
    public LatLng getCurrentLatLng() {
        if (vehicle == null) {
            return null;
        }
        return new LatLng(vehicle.getLatitiude(), vehicle.getLongitude());
    }

    @Override
    public LatLngBounds getVisibleBounds() {
        return map.getProjection().getVisibleRegion().latLngBounds;
    }

    public static boolean isLocationModeOn(Context context) {
        return VehicleLocatorActivity.isLocationEnabled(context);
    }

    /**
     * Closes the station finder and the screens opened from it, without animation.
     */
    public static void finishAllScreens() {
        // Each screen is finished without a transition animation, this one last, and its static
        // reference is cleared.
        if (StationDetailsActivity.instance != null) {
            StationDetailsActivity.instance.finish();
            StationDetailsActivity.instance.overridePendingTransition(0, 0);
        }
        if (SearchResultsActivity.instance != null) {
            SearchResultsActivity.instance.finish();
            SearchResultsActivity.instance.overridePendingTransition(0, 0);
        }
        if (POIDetailsActivity.instance != null) {
            POIDetailsActivity.instance.finish();
            POIDetailsActivity.instance.overridePendingTransition(0, 0);
        }
        if (instance != null) {
            instance.finish();
            instance.overridePendingTransition(0, 0);
            instance = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vehiclelocator, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                AppFacade.staticGoHome();
                overridePendingTransition(0, 0);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the main menu page and closes the whole station-finder stack instead of
        // returning to the previous screen.
        AppFacade.staticGotoPage("mainmenu");
        finishAllScreens();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each completed touch (ACTION_UP) is reported after normal dispatch, whether or not a
        // view consumed it.
        boolean dispatched = super.dispatchTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            AppFacade.staticDispatchTouchEvent();
        }
        return dispatched;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        AppFacade.staticResumeNative();
        AppTimer timer = AppTimer.getInstance();
        // Restarts the timer only when it is stopped, as onPause leaves it.
        if (!timer.isStarted()) {
            timer.restartTimer();
        }
        // Same background check as the vehicle locator: ten minutes away, or a set PIN, asks
        // for the PIN again.
        long resumeTime = AppFacade.getPasscodeTimer();
        // resumeTime is the elapsedRealtime stamp written in onPause, and -1 means no pending
        // check. For example, a pause at 1,000,000 ms and a resume at 1,700,000 ms give a
        // difference of 700,000 ms, which is compared with PASSCODE_TIMEOUT.
        if (resumeTime > 0) {
            long difference = SystemClock.elapsedRealtime() - resumeTime;
            if (difference >= AppFacade.PASSCODE_TIMEOUT || PinManager.getInstance().pinSet) {
                AppFacade.getInstance().handlePin();
            }
            // Reset so that a later resume without a pause in between does not check again.
            AppFacade.setPasscodeTimer(-1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        // When finishing, the static instance and the map are dropped, so async callbacks that
        // arrive later skip drawing; otherwise the native side is paused.
        if (isFinishing()) {
            if (instance == this) {
                instance = null;
            }
            map = null;
        } else {
            AppFacade.staticPauseNative();
        }
        AppTimer.getInstance().stopTimer();
        // elapsedRealtime keeps counting through deep sleep, so the difference computed in
        // onResume covers the whole time away.
        AppFacade.setPasscodeTimer(SystemClock.elapsedRealtime());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * The user's charge locations, shown as pins.
     */
    public class ChargeProfileFetchTask extends AsyncTask<Void, Void, ArrayList<ChargeProfile>> {
        @Override
        protected ArrayList<ChargeProfile> doInBackground(Void... params) {
            try {
                FordAPI.setRemoteAddress(storage.getRemoteAddress());
                return new FordAPI(storage.getToken(), getResources()).getChargeProfiles();
            } catch (AdminPermissionsError e) {
                // doInBackground runs off the main thread, so StationFinderLogoutRunnable is
                // posted to the main looper; the task then returns null, as it does after any
                // other swallowed exception.
                new Handler(Looper.getMainLooper()).post(new StationFinderLogoutRunnable(this));
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ChargeProfile> profiles) {
            // Null, from any failure, draws nothing and keeps the previous profiles.
            if (profiles != null) {
                showChargeProfiles(profiles);
            }
        }
    }

    /**
     * Refreshes the car from the vehicle server (the stored one stays when that fails), then
     * fetches the stations around it.
     */
    public class VehicleFetchTask extends AsyncTask<Void, Void, MFMVehicle> {
        @Override
        protected MFMVehicle doInBackground(Void... params) {
            try {
                FordAPI.setRemoteAddress(storage.getRemoteAddress());
                return new FordAPI(storage.getToken(), getResources()).getVehicle();
            } catch (AdminPermissionsError e) {
                // Posts StationFinderLogoutTask to the main looper; the task then returns null, so
                // the stored vehicle is kept.
                new Handler(Looper.getMainLooper()).post(new StationFinderLogoutTask(this));
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(MFMVehicle fetched) {
            // Only a successful fetch replaces the stored vehicle and redraws the car and ring.
            if (fetched != null) {
                vehicle = fetched;
                showVehicle();
            }
            // Stations are fetched around the car when it is known, otherwise around the focus
            // station; with neither, no fetch starts.
            LatLng centre = getCurrentLatLng();
            if (centre == null && focusStation != null) {
                centre = new LatLng(focusStation.getLatitude(), focusStation.getLongitude());
            }
            if (centre != null) {
                new StationFetchTask(centre).execute();
            } else if (focusStation != null) {
                showStations(new ArrayList<ChargeStation>());
            }
        }
    }

    /**
     * Stations within STATION_RADIUS_KM of a point, from the station feed.
     */
    public class StationFetchTask extends AsyncTask<Void, Void, ArrayList<ChargeStation>> {
        public final LatLng centre;

        public StationFetchTask(LatLng centre) {
            this.centre = centre;
        }

        @Override
        protected ArrayList<ChargeStation> doInBackground(Void... params) {
            ArrayList<ChargeStation> found = new ArrayList<ChargeStation>();
            // Without a feed URL, the empty list still reaches showStations, which then draws only
            // the focus station, if there is one.
            if (STATION_FEED_URL == null) {
                return found;
            }
            try {
                // Locale.US keeps a decimal point in the coordinates; for example, 52.52 and
                // 13.405 become latitude=52.520000&longitude=13.405000&radius=50.
                URL url = new URL(String.format(Locale.US, "%s?latitude=%f&longitude=%f&radius=%d",
                        STATION_FEED_URL, centre.latitude, centre.longitude, STATION_RADIUS_KM));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                StringBuilder body = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
                JSONArray array = new JSONArray(body.toString());
                // Any exception is swallowed, including the IOException getInputStream throws for
                // an error HTTP status and bad JSON, and a failure partway through the array keeps
                // the stations already parsed.
                for (int i = 0; i < array.length(); i++) {
                    found.add(new ChargingStation(array.getJSONObject(i)));
                }
            } catch (Exception e) {
                e.getMessage();
            }
            return found;
        }

        @Override
        protected void onPostExecute(ArrayList<ChargeStation> found) {
            // Runs on the main thread, replacing all station markers with the fetched set.
            showStations(found);
        }
    }
}
