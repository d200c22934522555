/*
 * Shows details for one point of interest passed in as an Address: its name, street and distance,
 * the nearest charge station if one was supplied, and a static Google map with a single marker.
 * onCreate reads the Address and its extras. It wires a route button that opens Google Maps
 * navigation and a button that opens the send-to-sync dialog, then requests the map asynchronously
 * so onMapReady adds the marker later. A bottom WebView menu hands selected pages to AppFacade or
 * lets them load in place. The static instance and isResumed fields expose this screen's state to
 * other code.
 */
package com.melbevan.mfm.activities;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.core.AppFacade;
import app.core.ChargeStation;
import app.core.dialog.SyncNumberDialog;
import app.core.ui.LifecycleActivity;

import com.melbevan.cs.util.CommonUtils;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class POIDetailsActivity extends LifecycleActivity implements OnMapReadyCallback {
    public final String className = POIDetailsActivity.class.getName();

    public static POIDetailsActivity instance = null;
    /**
     * True between onResume and onPause, and finishActivity also clears it before finishing.
     */
    public static boolean isResumed = false;

    public Animation spinAnimation;

    public TextView titleTextView;
    public TextView poiTitleText;
    public TextView poiStreetText;
    public TextView poiDistanceText;
    public TextView chargeNameText;
    public TextView chargeStreetText;
    public TextView chargeDistanceText;
    public LinearLayout chargeStationContainer;
    public LinearLayout menuBar;
    public FrameLayout progressView;
    public FrameLayout loadingBackground;
    public ImageView spinner;

    public MapFragment mapFragment;
    public GoogleMap map;

    public Button sendToSyncButton;
    public Button showRouteButton;
    public Button backButton;

    public Storage storage;

    /**
     * Set only when the extras carry closestChargeStation, and openStationFinder forwards it to
     * StationFinderActivity.
     */
    public ChargeStation closestStation;

    public Address address;

    public WebView menuWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poidetails);
        // Static handle to the last created instance, cleared when that screen is destroyed.
        instance = this;

        menuBar = (LinearLayout)findViewById(R.id.falseMenuBar);
        progressView = (FrameLayout)findViewById(R.id.progressView);

        spinAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);

        loadingBackground = (FrameLayout)findViewById(R.id.loadingBackground);
        spinner = (ImageView)findViewById(R.id.spinner);

        poiTitleText = (TextView) findViewById(R.id.poiTitle);
        poiStreetText = (TextView) findViewById(R.id.poiStreet);
        poiDistanceText = (TextView) findViewById(R.id.poiDistance);
        backButton = (Button) findViewById(R.id.backButton);

        storage = new Storage(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity(POIDetailsActivity.this);
            }
        });

        progressView.setVisibility(View.GONE);

        titleTextView = (TextView) findViewById(R.id.titleTextView);
        sendToSyncButton = (Button) findViewById(R.id.bSendToSync);
        showRouteButton = (Button) findViewById(R.id.bShowRoute);

        Resources resources = CommonUtils.getLocalizedResources(storage.getLocale(), getResources());
        titleTextView.setText(resources.getString(R.string.ANTXTRIP14));
        sendToSyncButton.setText(resources.getString(R.string.ANTXTCSI08));
        showRouteButton.setText(resources.getString(R.string.PC_STATION_FINDER_SHOW_ROUTE));

        // Retrieve the POI data
        Bundle bundle = getIntent().getExtras();
        // The Address is stored in the extras under this class's full name and is dereferenced
        // without a null check, so the launching intent must carry it.
        address = bundle.getParcelable(POIDetailsActivity.class.getName());

        // Intent to open Google maps
        String uri = String.format(Locale.US, "google.navigation:q=%f,%f", address.getLatitude(), address.getLongitude());
        // Locale.US in the format above keeps a dot as the decimal separator whatever the device
        // locale. For example, latitude 51.5 and longitude -0.12 give
        // google.navigation:q=51.500000,-0.120000.
        final Intent routeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        // Pinning the package means only the Google Maps app can handle this intent.
        routeIntent.setPackage("com.google.android.apps.maps");
        ComponentName componentName = null;
        try {
            // resolveActivity returns null when no matching activity is installed, and an
            // exception leaves componentName null too, so the route button is disabled in both
            // cases.
            componentName = routeIntent.resolveActivity(getPackageManager());
        } catch (Exception exception) {
        }

        if (componentName != null) {
            showRouteButton.setEnabled(true);
        }
        else {
            showRouteButton.setEnabled(false);
        }

        // Set up listener for the route button
        showRouteButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(routeIntent);
            }
        });

        // Set up send to sync button
        sendToSyncButton.setText(resources.getString(R.string.ANTXTCSI08));
        sendToSyncButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get the location data of the destination
                String destName = address.getFeatureName();
                double destLat = address.getLatitude();
                double destLng = address.getLongitude();

                // Show the send to sync dialog
                DialogFragment syncDialog = new SyncNumberDialog();
                // Add bundle to send extra info to dialog
                Bundle args = new Bundle();
                // The dialog receives the destination through these three argument keys, and the
                // tag send_to_sync names the fragment in the manager.
                args.putString("PLUG_NAME", destName);
                args.putDouble("PLUG_LAT", destLat);
                args.putDouble("PLUG_LNG", destLng);
                syncDialog.setArguments(args);

                syncDialog.show(getFragmentManager(), "send_to_sync");
            }
        });

        // Populate relevant POI details
        poiTitleText.setText(address.getFeatureName());
        poiStreetText.setText(address.getAddressLine(0));

        Bundle extras = address.getExtras();
        // The class loader must be set before reading closestChargeStation, since a Parcelable of
        // an app class cannot be unparcelled with the default loader.
        extras.setClassLoader(ChargeStation.class.getClassLoader());
        // If isMetric is missing, unit stays empty and distances are converted with isMetric
        // false, so a number shows with no unit.
        boolean isMetric = false;
        String unit = "";

        if (extras.containsKey("isMetric")) {
            // Only the exact value distanceUnitKilometers selects km, and any other string selects
            // mi.
            isMetric = extras.getString("isMetric").equals("distanceUnitKilometers");
            if (isMetric) {
                unit = "km";
            }
            else {
                unit = "mi";
            }
        }

        if (extras.containsKey("distanceToCar")) {
            // distanceToCar is read as a float and converted by CommonUtils with the isMetric
            // flag, then shown with two decimals. For example, a converted 1.234 prints as 1.23
            // km.
            float poiDistance = CommonUtils.distanceConversionForMeters(extras.getFloat("distanceToCar"), isMetric);
            poiDistanceText.setText(String.format("%.2f %s", poiDistance, unit));

            // The colour is applied only when a distance is shown, so poiColor alone has no
            // effect.
            if (extras.containsKey("poiColor"))
            {
                int color = extras.getInt("poiColor");
                poiDistanceText.setTextColor(color);
            }
        }

        chargeNameText = (TextView) findViewById(R.id.chargeNameText);
        chargeDistanceText = (TextView) findViewById(R.id.chargeDistanceText);
        chargeStreetText = (TextView) findViewById(R.id.chargeStreetText);
        chargeStationContainer = (LinearLayout) findViewById(R.id.nearbyStationContainer);

        if (extras.containsKey("closestChargeStation")) {
            closestStation = extras.getParcelable("closestChargeStation");
            chargeNameText.setText(closestStation.name);
            chargeStreetText.setText(closestStation.address);

            // closestChargeDist uses the same conversion and unit as the POI distance, and if the
            // key is absent getFloat yields 0.
            float chargeDistance = CommonUtils.distanceConversionForMeters(extras.getFloat("closestChargeDist"), isMetric);

            chargeDistanceText.setText(String.format("%.2f %s", chargeDistance, unit));
            chargeStationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStationFinder(POIDetailsActivity.this);
                }
            });
        }
        else {
            // INVISIBLE rather than GONE keeps the container's space in the layout.
            chargeStationContainer.setVisibility(View.INVISIBLE);
        }

        // Set up the map stuff
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.staticMap);
        // The map arrives later through onMapReady on this activity, and the map field stays null
        // until then.
        mapFragment.getMapAsync(this);


        menuWebView = (WebView)findViewById(R.id.menuWebView);
        menuWebView.loadUrl("file:///android_asset/www/webapp/content/mfm/app/mobile/menu-bar.html");

        menuWebView.setWebViewClient(new WebViewClient() {
            // Hands the URL to AppFacade instead of loading it here. It shows the progress overlay
            // with a spinning icon over a 75 percent opaque background, and returns true so the
            // WebView does not navigate itself.
            public final boolean openLink(String url) {
                AppFacade.staticLoadUrl(url);
                progressView.setVisibility(View.VISIBLE);
                spinner.startAnimation(spinAnimation);
                loadingBackground.setAlpha(0.75f);
                POIDetailsActivity.this.overridePendingTransition(0, 0);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // if we managed to get back here, hide the menu bar
                if(url.contains("menu-bar.html")){
                    menuBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Three pages are routed to AppFacade, and the charging stations results page is
                // swallowed by returning true without loading. Every other URL falls through to
                // the default WebView handling.
                if(url.contains("remote-energy-report.html")){
                    return openLink(url);
                }
                else if(url.contains("remote-control.html")){
                    return openLink(url);
                }
                else if(url.contains("more-menu.html")){
                    return openLink(url);
                }
                else if(url.contains("charging-stations-results.html")){
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * Clears isResumed before finishing so it reads false even before onPause runs.
     */
    public static void finishActivity(POIDetailsActivity activity) {
        isResumed = false;
        activity.finish();
    }

    /**
     * Starts the station finder with the nearest station under this class's name key, then
     * finishes this screen so back does not return here.
     */
    public static void openStationFinder(POIDetailsActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), StationFinderActivity.class);
        intent.putExtra(POIDetailsActivity.class.getName(), activity.closestStation);

        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        UiSettings uiSettings = googleMap.getUiSettings();
        // All gestures are off, so the map acts as a fixed picture centred on the POI.
        uiSettings.setAllGesturesEnabled(false);

        // Scale the marker icon to a fixed size in dp
        Bitmap markerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_marker_blue);
        int origWidth = markerIcon.getWidth();
        int origHeight = markerIcon.getHeight();
        // At density 2, 40 dp gives 80 px.
        float desiredHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        float desiredWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

        // The icon comes out 30dp wide and 40dp tall for any source size. At
        // density 2 a 60x60 source becomes 60x80 px.
        float scaleW = desiredWidth / origWidth;
        float scaleH = desiredHeight / origHeight;
        Matrix resizeMatrix = new Matrix();
        resizeMatrix.postScale(scaleW, scaleH);
        // createBitmap with the matrix produces the scaled copy, and filter false means no
        // bilinear smoothing.
        Bitmap resizedIcon = Bitmap.createBitmap(markerIcon, 0, 0, origWidth, origHeight, resizeMatrix, false);

        BitmapDescriptor markerStyle = BitmapDescriptorFactory.fromBitmap(resizedIcon);

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });



        // The marker's title and snippet come from the text views filled in onCreate, and the
        // camera is placed at zoom 13 on the same coordinates.
        googleMap.addMarker(new MarkerOptions().title((String) poiTitleText.getText()).snippet((String) poiStreetText.getText()).position(new LatLng(address.getLatitude(), address.getLongitude())).icon(markerStyle));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()),13));

    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        // Timers are synced when the screen is covered but not when it is closing.
        if (!isFinishing()) {
            AppFacade.staticSyncTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Each return to the foreground syncs the timers again.
        AppFacade.staticSyncTimers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer screen may already hold the handle.
        if (instance == this) {
            instance = null;
        }
    }
}
