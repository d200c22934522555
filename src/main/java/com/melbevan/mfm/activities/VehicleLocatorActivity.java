/*
 * Shows the stored active vehicle on a map, along with its charge state, its distance from the
 * device, and buttons to center on the car or the device, refresh the data and open walking
 * directions. onCreate parses the vehicle JSON from Storage. It enables or dims each button
 * according to whether the vehicle has non-(0,0) coordinates, the app has GPS access, and the
 * device has location on with a last-known fix. It then requests the map asynchronously, and
 * onMapReady places the marker and moves the camera. refreshVehicle re-reads storage to update the
 * charge views. The static instance and visible fields, plus the AppTimer and passcode timestamp,
 * tie the lifecycle callbacks to the rest of the app.
 */
package com.melbevan.mfm.activities;

import app.util.DeviceUtils;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.AppFacade;
import app.core.security.PinManager;
import app.notification.model.SettingsCache;
import app.core.strings.ColorRegistry;
import app.core.strings.I18nFacade;
import app.core.ui.LifecycleActivity;
import app.core.ui.VehicleLocatorLocationListener;
import app.core.ui.VehicleLocatorMapLoadedListener;

import com.melbevan.cs.network.FirebaseAnalyticsUtil;
import com.melbevan.cs.objects.MFMVehicle;
import com.melbevan.cs.util.AppTimer;
import com.melbevan.cs.util.CommonUtils;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) at the end of onCreate delivers the map
 * to onMapReady.
 */
public class VehicleLocatorActivity extends LifecycleActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs, and set back to null in onPause when finishing, so every click
     * handler checks it first.
     */
    public GoogleMap map;
    public LinearLayout loadingLayout;
    /**
     * Assigned only in onMapReady when GPS access, valid GPS and non-(0,0) coordinates all hold;
     * the centering actions do nothing while it is null.
     */
    public Marker vehicleMarker;
    public MapFragment mapFragment;
    public Toolbar toolbar;
    public MFMVehicle vehicle;
    public TextView vehicleNickNameView;
    public TextView chargeStatusView;
    public TextView chargePercentageView;
    public ImageView batteryIconView;
    public Context context;
    /**
     * Set in onCreate and cleared in onPause when the activity is finishing; closeVehicleLocator
     * dereferences it.
     */
    public static VehicleLocatorActivity instance;
    /**
     * Initial camera target, at zoom 3, shown before onMapReady picks the vehicle or device
     * position.
     */
    public static final LatLng DEFAULT_LOCATION = new LatLng(40.5011551,-95.0251923);
    /**
     * Edge length in dp used for both the width and the height of the marker icon.
     */
    public static int markerSizeDp = 30;
    public FrameLayout progressView;
    public Animation rotateAnimation;
    public ImageView spinnerView;
    public Button directionsButton;
    public FrameLayout spinnerBackground;
    public TextView distanceView;
    public TextView turnOnGpsLabel;
    public FloatingActionButton refreshButton;
    public FloatingActionButton targetCarButton;
    public FloatingActionButton deviceLocationButton;
    public Location deviceLocation;
    /**
     * Recomputed from the system location mode in onCreate and again in onResume.
     */
    public boolean locationEnabled = false;
    public Storage storage;
    public String tag = VehicleLocatorActivity.class.getName();
    public I18nFacade strings;
    /**
     * Static flag, true from onStart/onResume until onPause/onStop, readable without a reference
     * to the activity.
     */
    public static boolean visible = false;
    public boolean hasGpsAccess = false;
    /**
     * Starts true and is set to false only when both vehicle coordinates are exactly zero; nothing
     * sets it back to true.
     */
    public boolean hasValidLocation = true;

    /**
     * Decodes the car drawable and scales it to a markerSizeDp square in pixels, placed at the
     * stored vehicle coordinates.
     */
    public final MarkerOptions createVehicleMarkerOptions(MFMVehicle vehicle)
    {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.caractivity);

        int size = markerSizeDp;
        int width = bm.getWidth();
        int height = bm.getHeight();

        // Converts dp to pixels with the display density; at density 2.0, 30 dp gives 60 px.
        float newHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,size, context.getResources().getDisplayMetrics());
        float newWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,size, context.getResources().getDisplayMetrics());

        // calculate the scale
        float scaleWidth = newWidth / width;
        // Each axis is scaled separately, so the icon ends up exactly newWidth by newHeight; a
        // 120x80 source at 60 px gives scales of 0.5 and 0.75, and the aspect ratio is not kept.
        float scaleHeight = newHeight / height;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        vehicle.getEvPercent();

        // The marker position is taken once here; refreshVehicle does not move the marker
        // afterwards.
        return new MarkerOptions().position(new LatLng(vehicle.getLatitiude(), vehicle.getLongitude())).icon(icon);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_locator);

        // Records a page view for this screen with no extra parameters.
        FirebaseAnalyticsUtil.getInstance().trackPage(this, "vehicleLocator", null);



        strings = I18nFacade.getInstance();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // The default action bar title is hidden because the translated title goes into the
        // toolbar's own TextView just below.
        this.setSupportActionBar(this.toolbar);

        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.baseline_menu_24);
        TextView title = (TextView) toolbar.findViewById(R.id.topBarText);
        String titleString = strings.translate("vehicleLocator:labels.vehicleLocatorTitle");
        title.setText(titleString);
        View topTextButton = findViewById(R.id.topTextButton);
        topTextButton.setVisibility(View.INVISIBLE);



        // instance must be assigned before the JSON parse below, because the catch branch calls
        // closeVehicleLocator, which uses instance.
        context = this;
        instance = this;
        Handler mHandler = new Handler();
        storage = new Storage(this);

        // Applies the stored locale to the resources before any string resource, such as
        // turnOnGPS, is read.
        String bundleId = storage.getLocale();
        CommonUtils.getLocalizedResources(bundleId, this.getResources());

        try {
            // If parsing fails the screen closes and onCreate returns early, leaving every later
            // view field unassigned.
            vehicle = new MFMVehicle(new JSONObject(storage.getActiveVehicleJson()));
        }
        catch (JSONException e) {
            e.getMessage();
            closeVehicleLocator();
            return;
        }

        hasGpsAccess = storage.getHasGPSAccess();

        loadingLayout = findViewById(R.id.llPinLoading);
        ProgressBar pinProgress = findViewById(R.id.pinProgressBar);
        TextView pinSetupText =  findViewById(R.id.tvLoading);
        // The progress overlay stays visible until onMapReady hides it.
        progressView = findViewById(R.id.progressView);progressView.setVisibility(View.VISIBLE);

        spinnerView = (ImageView) findViewById(R.id.spinner);

        spinnerBackground = (FrameLayout) findViewById(R.id.spinnerBackground);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
        // Repeats forever so the spin lasts until clearAnimation is called in enableRefreshButton.
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        turnOnGpsLabel = findViewById(R.id.turn_on_gps);
        turnOnGpsLabel.setVisibility(View.INVISIBLE);
        turnOnGpsLabel.setText(getResources().getString(R.string.turnOnGPS));

        targetCarButton = findViewById(R.id.bTargetCar);
        // Only an exact (0,0) pair counts as no location; a single zero coordinate is still
        // treated as valid.
        if((vehicle.getLatitiude() == 0 && vehicle.getLongitude() == 0))
        {
            hasValidLocation = false;
        }
        // Disabled buttons are dimmed to 0.4 alpha throughout this screen; enabled ones use 1.0.
        if(!hasValidLocation)
        {
            targetCarButton.setEnabled(false);
            targetCarButton.setAlpha(0.4f);
        }
        else
        {
            targetCarButton.setAlpha(1.0f);

            // The listener is attached only when the vehicle location is valid, so a dimmed car
            // button does nothing even if it is re-enabled later.
            targetCarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(map != null && vehicleMarker != null)
                    {
                        // Above zoom 14 the camera only pans, keeping the user's zoom; at or below
                        // 14 it also zooms to 14. For example, zoom 10 becomes 14, while zoom 16
                        // stays 16.
                        if( map.getCameraPosition().zoom > 14 ) {
                            final CameraUpdate update = CameraUpdateFactory.newLatLng( vehicleMarker.getPosition() );
                            map.animateCamera(update);
                        }
                        else
                        {
                            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom( vehicleMarker.getPosition(), 14 );
                            map.animateCamera(update);
                        }
                    }
                }
            });
        }
        locationEnabled = this.isLocationEnabled(this);
        if(locationEnabled) {
            // May be null when there is no last-known fix or the location permission is missing.
            deviceLocation = getDeviceLocation();
        }
        deviceLocationButton = findViewById(R.id.bDeviceLocation);
        // Enabled only when location is on and a fix exists; otherwise the turn-on-GPS prompt is
        // shown.
        if(locationEnabled && deviceLocation != null) {
            deviceLocationButton.setEnabled(true);
            deviceLocationButton.setAlpha(1.0f);
        } else {
            deviceLocationButton.setAlpha(0.4f);
            deviceLocationButton.setEnabled(false);
            turnOnGpsLabel.setVisibility(View.VISIBLE);
        }
        deviceLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(map != null && locationEnabled && deviceLocation != null) {
                    // Same rule as the car button, except that at or below zoom 14 the camera
                    // zooms to 11 instead of 14.
                    if (map.getCameraPosition().zoom > 14) {
                        final CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude()));
                        map.animateCamera(update);
                    } else {
                        if(deviceLocation == null) {
                            return;
                        }
                        final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude()), 11);
                        map.animateCamera(update);
                    }
                }
            }
        });

        vehicleNickNameView =  (TextView) findViewById(R.id.vehicleNickName);
        if( vehicle !=  null)
            vehicleNickNameView.setText(vehicle.getName());

        chargeStatusView =  (TextView) findViewById(R.id.vehicleChargeStatus);
        if(vehicle != null) {
            // A marquee only scrolls when the TextView is single-line and selected, so all three
            // settings are needed together.
            chargeStatusView.setText(getChargeStatusText(vehicle) + " - " + vehicle.getLastUpdatedTimeString());
            chargeStatusView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            chargeStatusView.setSingleLine(true);
            chargeStatusView.setSelected(true);
        }

        distanceView = (TextView) findViewById(R.id.distance);
        // Distance is shown only when the vehicle, location mode, device fix and a valid vehicle
        // location are all present; otherwise the view keeps its layout text.
        if(vehicle != null && locationEnabled && (deviceLocation != null) && hasValidLocation ){
            // A Location with an empty provider is used only as a holder for distanceTo.
            Location vehicleLocation = new Location("");
            vehicleLocation.setLatitude(vehicle.getLatitiude());
            vehicleLocation.setLongitude(vehicle.getLongitude());
            float distance = vehicleLocation.distanceTo(deviceLocation)/1000; // convert to km from meters
            String measureUnit = storage.getUnitsOfMeasure();
            // Either unit code selects miles; any other stored value falls through to kilometres.
            boolean isMiles = measureUnit.equalsIgnoreCase("UNIT_IMP") ||
                    measureUnit.equalsIgnoreCase("UNIT_MILES");
            if(isMiles) {
                // Kilometres to miles, so 5 km becomes about 3.107 mi.
                distance = 0.621371f * distance;
            }
            Object valToShow = "";
            // Values of 100 or more are rounded to an integer (152.6 gives 153), values from 1 up
            // to 100 get one decimal (3.107 gives 3.1), and smaller values get two (0.4567 gives
            // 0.46). String.format uses the default locale, so the decimal separator may be a
            // comma.
            if(distance >= 100) {
                valToShow = Math.round(distance);
            } else if(distance >= 1) {
                valToShow = String.format("%.01f", distance);
            } else {
                valToShow = String.format("%.02f", distance);
            }
            String distanceUnits = isMiles ? "mi" : "km";
            distanceView.setText(valToShow  +  " " + distanceUnits);
        }

        chargePercentageView = (TextView) findViewById(R.id.chargePercentage);
        batteryIconView =  (ImageView) findViewById(R.id.batteryIcon);
        if(vehicle != null)
        {
            // The percentage is treated as a fraction and truncated, not rounded: 0.876 gives 87%.
            int evPercent = (int) ( vehicle.getEvPercent() * 100);
            String chargePercent = new String( Integer.toString(evPercent) + "%");

            vehicle.getBatteryDisplayType();
            chargePercentageView.setText(chargePercent);
            // The battery icon is filled from the same raw fraction, not from the truncated
            // percent.
            Bitmap battery = DeviceUtils.batteryLevelBitmap(this, R.drawable.ic_battery, R.color.colorPrimary, 2, vehicle.getEvPercent());
            batteryIconView.setImageBitmap(battery);
        }

        refreshButton = findViewById(R.id.bRefresh);
        // Refers to the same view as refreshButton.
        FloatingActionButton btnDataPolling = findViewById(R.id.bRefresh);
        // While ColorRegistry's active flag is set, the refresh button is disabled and spinning.
        if ( ColorRegistry.getInstance().active ) {
            btnDataPolling.setEnabled(false);
            btnDataPolling.startAnimation(rotateAnimation);
        }
        boolean commandInProgress = false;
        SettingsCache settings = SettingsCache.getInstance();
        try {
            // The cached settings map each VIN to a command-in-progress flag; a missing key throws
            // JSONException and is treated as false.
            commandInProgress = settings.data.getBoolean(vehicle.getVin());
        } catch (JSONException e) {
            e.getMessage();
            commandInProgress = false;
        }
        // The else branch also clears any rotation started just above and re-enables the button,
        // so the VIN flag decides the final state.
        if(commandInProgress)
        {
            refreshButton.setEnabled(false);
            btnDataPolling.setImageDrawable(getResources().getDrawable(R.drawable.ic_refresh_disabled));
        }
        else
            enableRefreshButton();
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled and spinning, and directions stay disabled, until
                // enableRefreshButton is called.
                refreshButton.setEnabled(false);
                refreshButton.startAnimation(rotateAnimation);
                // directionsButton is assigned further down in onCreate, before any click can
                // arrive.
                directionsButton.setEnabled(false);
                AppFacade.updateVehicle();
            }
        });

        directionsButton = (Button) findViewById(R.id.bDirections);
        directionsButton.setEnabled(true);
        // Directions need a valid vehicle location, location mode on and a device fix.
        if(!hasValidLocation || !locationEnabled || (deviceLocation == null) ) {
            directionsButton.setEnabled(false);
        }
        if(hasValidLocation) {
            directionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(locationEnabled && deviceLocation != null) {
                        // saddr is the device position, daddr is the vehicle, and mode=w asks for
                        // walking; setClassName routes the intent straight to the maps activity
                        // named here.
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?" +
                                        "saddr=" + deviceLocation.getLatitude() + "," + deviceLocation.getLongitude() +
                                        "&daddr=" + vehicle.getLatitiude() + "," + vehicle.getLongitude() +
                                        "&mode=w"));
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        Bundle viewBundle = new Bundle();
                        viewBundle.putString("category", "vehicle locator");
                        viewBundle.putString("action", "show in maps");
                        viewBundle.putString("label", "Google Maps");
                        viewBundle.putLong("value", 1);
                        // The analytics event is sent before the maps app is launched.
                        FirebaseAnalyticsUtil.getInstance().trackEvent("mfm_event", viewBundle);
                        startActivity(intent);
                    }
                }});
        }
        else
            directionsButton.setEnabled(false);
        // Without GPS access the car button is dimmed even when the coordinates are valid, which
        // overrides the enabled state set earlier.
        if(!hasGpsAccess || vehicle == null)
        {
            targetCarButton.setEnabled(false);
            targetCarButton.setAlpha(0.4f);
        }
        Button mapButton = (Button) findViewById(R.id.mapButton);
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later on the main thread through onMapReady.
        mapFragment.getMapAsync(this);
        TextView directionsLabel = (TextView) findViewById(R.id.directionsLabel);
        directionsLabel.setText(strings.translate("vehicleLocator:labels.directions"));
     }

    @Override
    public void onMapReady(GoogleMap map) {

        this.map = map;
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 3));
        // Fine location is checked first, and coarse only if fine is missing;
        // setMyLocationEnabled(true) runs only after one of them is granted, since the Maps SDK
        // throws SecurityException otherwise.
        int result = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // If we don't have permission, check for coarse access instead.
        if (result != PackageManager.PERMISSION_GRANTED) {
            result = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Without either permission the my-location layer stays off
            if ( result != PackageManager.PERMISSION_GRANTED ) {
                this.map.setMyLocationEnabled(false);
            } else {
                this.map.setMyLocationEnabled(true);
            }
        } else {
            this.map.setMyLocationEnabled(true);
        }
        // The built-in my-location button is hidden, leaving deviceLocationButton as the way to
        // center on the device.
        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setTiltGesturesEnabled(false);
        this.map.getUiSettings().setZoomControlsEnabled(false);
        this.map.getUiSettings().setMyLocationButtonEnabled(false);
        if(loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);
        // Checks whether the maps app package handles ACTION_VIEW; if it does not, or the lookup
        // throws, the map toolbar shortcuts are turned off.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.google.android.apps.maps");
        ComponentName resolved = null;
        try {
            resolved = intent.resolveActivity(getPackageManager());
        } catch(Exception e) {
        }
        if (resolved == null) {
            this.map.getUiSettings().setMapToolbarEnabled(false);
        }
        if( vehicle != null ) {
            // Repeats the (0,0) check from onCreate, because the vehicle may have been reloaded
            // since then.
            if((vehicle.getLatitiude() == 0 && vehicle.getLongitude() == 0))
            {
                hasValidLocation = false;
            }
            // With GPS access, valid GPS and a usable location, the marker is added and the camera
            // zooms to 16. The map-loaded listener is registered only when location mode is also
            // on. Otherwise the camera goes to the device fix or to the fixed coordinate below.
            if(hasGpsAccess && vehicle.checkVehicleHasValidGPS() && hasValidLocation && locationEnabled) {
                vehicleMarker = this.map.addMarker(createVehicleMarkerOptions(vehicle));
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(vehicleMarker.getPosition(), 16);
                this.map.animateCamera(update);
                this.map.setOnMapLoadedCallback(new VehicleLocatorMapLoadedListener(this));
            } else if(hasGpsAccess && vehicle.checkVehicleHasValidGPS() && hasValidLocation) {
                vehicleMarker = this.map.addMarker(createVehicleMarkerOptions(vehicle));
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(vehicleMarker.getPosition(), 16);
                this.map.animateCamera(update);
            } else {
                LatLng currentLatLng;
                if(locationEnabled && (deviceLocation != null)) {
                    currentLatLng = new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude());
                    this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16));
                } else {
                    // Fixed fallback coordinate, used when neither the vehicle nor the device
                    // position is available.
                    currentLatLng = new LatLng(42.3152428, -83.2104790);
                    this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16));
                }
            }
        }
        this.map.setOnMyLocationButtonClickListener(new VehicleLocatorLocationListener(this));
        // Closes the loading overlay opened in onCreate, now that the camera has a target.
        progressView.setVisibility(View.GONE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Hands navigation to AppFacade with no transition, and shows the spinner overlay over
            // a 0.75-alpha background in the meantime.
            case R.id.action_home:
                AppFacade.staticGoHome();
                overridePendingTransition(0, 0);
                progressView.setVisibility(View.VISIBLE);
                spinnerView.startAnimation(rotateAnimation);
                spinnerBackground.setAlpha(0.75f);

                return true;
            // The toolbar navigation icon follows the same path as the back button: go to the main
            // menu and close.
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                onBackPressed();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {

        super.onResume();

        boolean active = ColorRegistry.getInstance().active;
        if ( active )
            getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);

        visible = true;

        AppFacade.staticResumeNative();


        AppTimer timer = AppTimer.getInstance();
        // onPause stops the timer, so it is restarted here if it is not already running.
        if(!timer.isStarted())
        {
            timer.restartTimer();
        }
        // onPause stores elapsedRealtime; for example, a pause at 1,000,000 ms and a resume at
        // 1,300,000 ms give a 300,000 ms difference. The PIN flow starts when that reaches
        // PASSCODE_TIMEOUT or when pinSet is true. Resetting the timer to -1 keeps it from firing
        // again until the next pause.
        long resumeTime = AppFacade.getPasscodeTimer();
        if(resumeTime > 0)
        {
            long difference = SystemClock.elapsedRealtime() - resumeTime;
            long inactiveMinutes = difference/(1000*60);
            PinManager manager = PinManager.getInstance();
            if(difference >= AppFacade.PASSCODE_TIMEOUT || manager.pinSet)
            {
                AppFacade.getInstance().handlePin();
            }
            AppFacade.setPasscodeTimer(-1);
        }

        // Location may have been turned on in settings while paused. Only the device button and
        // the GPS label are refreshed here; distance and directions keep their onCreate state.
        locationEnabled = this.isLocationEnabled(this);
        if(locationEnabled) {
            deviceLocation = this.getDeviceLocation();
        }
        if(locationEnabled && deviceLocation != null) {
            deviceLocationButton.setEnabled(true);
            deviceLocationButton.setAlpha(1.0f);
            turnOnGpsLabel.setVisibility(View.INVISIBLE);
        } else {
            deviceLocationButton.setAlpha(0.4f);
            deviceLocationButton.setEnabled(false);
            turnOnGpsLabel.setVisibility(View.VISIBLE);
        }

        TextView directionsLabel = (TextView) findViewById(R.id.directionsLabel);
        directionsLabel.setText(strings.translate("vehicleLocator:labels.directions"));
    }

    /**
     * If LOCATION_MODE cannot be read, the mode stays OFF and the method returns false; any other
     * mode counts as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch(Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Static, so it can be called without a reference; it needs instance to be non-null, which
     * holds after onCreate assigns it and until onPause clears it on finishing.
     */
    public static void closeVehicleLocator() {
        AppFacade.isVehicleLocatorActive = false;
        instance.finish();
        instance.overridePendingTransition(0, 0);
    }

    /**
     * Undoes the disabled state set by the refresh click or by the command-in-progress check in
     * onCreate.
     */
    public void enableRefreshButton() {
        refreshButton.clearAnimation();
        refreshButton.setEnabled(true);
        refreshButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_refresh_enabled));
    }

    /**
     * Maps the vehicle's charge status code to a localized string, and any unlisted code to the
     * unknown text. The code must not be null, since a string switch on null throws
     * NullPointerException.
     */
    public final String getChargeStatusText(MFMVehicle mfmVehicle) {
        String status = "";
        switch( mfmVehicle.getChargeStatus() ) {
            case "W_CHGSTAT_UNPLUGGED":
                status = getResources().getString(R.string.W_CHGSTAT_UNPLUGGED);
                break;
            case "W_CHGSTAT_CHG":
                status = getResources().getString(R.string.W_CHGSTAT_CHG);
                break;
            case "W_CHGSTAT_FULLCHG":
                status = getResources().getString(R.string.W_CHGSTAT_FULLCHG);
                break;
            case "W_CHGSTAT_SCHED":
                status = getResources().getString(R.string.W_CHGSTAT_SCHED);
                break;
            case "W_CHGSTAT_WAITCHG":
                status = getResources().getString(R.string.W_CHGSTAT_WAITCHG);
                break;
            case "W_CHGSTAT_CHGERR":
                status = getResources().getString(R.string.W_CHGSTAT_CHGERR);
                break;
            case "W_CHGSTAT_OUTABOUT":
                status = getResources().getString(R.string.W_CHGSTAT_OUTABOUT);
                break;
            case "W_CHGSTAT_FASTCHG":
                status = getResources().getString(R.string.W_CHGSTAT_FASTCHG);
                break;
            default:
                status = getResources().getString(R.string.W_STATUS_UNKNOWN);
        }
        return status;
    }

    /**
     * Prefers the network provider's last-known fix and falls back to GPS. No new fix is
     * requested, so the result may be stale or null, and a missing permission also gives null.
     */
    public final Location getDeviceLocation() {
        Location location = null;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
        }

        return location;
    }

    /**
     * Reloads the stored vehicle and refreshes the charge views. When recenter is true it also
     * recentres on the marker.
     */
    public void refreshVehicle(Boolean recenter) {
        // Re-applies the stored locale and re-parses the vehicle; a parse failure closes the
        // screen as it does in onCreate.
        String bundleId = storage.getLocale();
        CommonUtils.getLocalizedResources(bundleId, this.getResources());

        try {
            vehicle = new MFMVehicle(new JSONObject(storage.getActiveVehicleJson()));
        }
        catch (JSONException e) {
            e.getMessage();
            closeVehicleLocator();
            return;
        }

        // Same truncating percent and battery icon as in onCreate.
        int evPercent = (int) ( vehicle.getEvPercent() * 100);
        String chargePercent = new String( Integer.toString(evPercent) + "%");
        vehicle.getBatteryDisplayType();
        chargePercentageView.setText(chargePercent);
        int chargeColor = R.color.colorPrimary;
        Bitmap battery = DeviceUtils.batteryLevelBitmap(this, R.drawable.ic_battery, chargeColor, 2, vehicle.getEvPercent());
        batteryIconView.setImageBitmap(battery);

        chargeStatusView =  (TextView) findViewById(R.id.vehicleChargeStatus);
        if(vehicle != null) {
            chargeStatusView.setText(getChargeStatusText(vehicle) + " - " + vehicle.getLastUpdatedTimeString());
            chargeStatusView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            chargeStatusView.setSingleLine(true);
            chargeStatusView.setSelected(true);
        }

        if(recenter){
            // Unlike the (0, 0) check in onCreate, this needs both coordinates to be nonzero, so
            // either one at zero skips the recenter. It pans to the marker's existing position, so
            // it is skipped until onMapReady has added vehicleMarker (never without GPS access).
            // The marker itself is not moved here.
            if((vehicle.getLatitiude() != 0 && vehicle.getLongitude() != 0)) {
                if (vehicle.checkVehicleHasValidGPS() && map != null && vehicleMarker != null) {
                    CameraUpdate update = CameraUpdateFactory.newLatLng(vehicleMarker.getPosition());
                    map.animateCamera(update);
                }
            }
         }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // runs on every touch event
        boolean dispatchTouchEvent = super.dispatchTouchEvent(event);
        if (event.getAction() != MotionEvent.ACTION_UP) {
            // Don't react on DOWN, MOVE or CANCEL, only on UP
            return dispatchTouchEvent;
        }
        AppFacade.staticDispatchTouchEvent();
        return dispatchTouchEvent;
    }

    @Override
    public void onBackPressed() {
        // Navigates to the main menu and finishes through closeVehicleLocator instead of calling
        // super.onBackPressed.
        AppFacade.staticGotoPage("mainmenu");
        closeVehicleLocator();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vehiclelocator, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        // When finishing, the my-location layer is turned off and the static instance and map
        // references are released, so closeVehicleLocator cannot be used after this point.
        if (isFinishing())
        {
            if ( map != null ) {
                map.setMyLocationEnabled(false);
            }
            instance = null;
            map = null;
            mapFragment = null;
        }

        // Native pause happens only when the activity is not finishing.
        if(!this.isFinishing()) {
            AppFacade.staticPauseNative();
        }
        AppTimer.getInstance().stopTimer();
        // Timestamp that onResume compares with the current time to decide whether the PIN prompt
        // is needed.
        AppFacade.setPasscodeTimer(SystemClock.elapsedRealtime());
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = true;
        // Restarts the timer on every start; onResume then restarts it only if it is not already
        // running.
        AppTimer.getInstance().restartTimer();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared here as well as in onPause, so visible stays false while the activity is
        // stopped.
        visible = false;
    }
}
