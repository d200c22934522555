/*
 * Shows the details of one ChargeStation passed in the intent. onCreate loads the active vehicle
 * from stored JSON and picks a route start point. It builds a Google Maps directions intent for
 * both route buttons, fills the localized labels and station fields, and writes the
 * vehicle-to-station distance. It then asks the MapFragment for a map. onMapReady later places one
 * marker using the same icon resource as the distance icon. Resume, pause, touch dispatch and
 * destroy keep the static instance and resumed flags current, and most of them call
 * AppFacade.staticSyncTimers.
 */
package com.melbevan.mfm.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.core.AppFacade;
import app.core.ChargeStation;
import app.core.strings.ColorRegistry;
import app.core.strings.I18nFacade;
import app.core.ui.LifecycleActivity;
import app.ui.map.MarkerIconFactory;

import com.melbevan.cs.network.FirebaseAnalyticsUtil;
import com.melbevan.cs.network.GoogleAnalyticsSingleton;
import com.melbevan.cs.objects.MFMVehicle;
import com.melbevan.cs.util.CommonUtils;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StationDetailsActivity extends LifecycleActivity implements OnMapReadyCallback {

    public static final String TAG = StationDetailsActivity.class.toString();
    /**
     * Package name used to pin the directions intent to the maps app, so the intent resolves only
     * there.
     */
    public static final String GOOGLE_MAPS_COMPONENT = "com.google.android.apps.maps";
    /**
     * Zoom used by onMapReady when centring the camera on the station.
     */
    public static final int DEFAULT_ZOOM_LEVEL = 13;

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static StationDetailsActivity instance;

    public Storage storage;

    /**
     * Stays null when the stored JSON fails to parse. Then the route buttons are disabled and the
     * distance text stays empty.
     */
    public MFMVehicle vehicle;
    /**
     * Read once in onCreate, while both markerIcon calls read the storage flag again.
     */
    public boolean hasGpsAccess = false;

    public ChargeStation station;

    public MapFragment mapFragment;
    public GoogleMap googleMap;

    public ImageView distanceIcon;
    public TextView distanceText;

    public TextView availabilityText;
    public TextView accessText;
    public TextView chargeOptionsTitleText;
    public TextView paymentOptionsTitleText;
    public TextView plugTitleText;
    public TextView plugAddressText;
    public TextView plugPhoneText;

    public TextView availabilityDetailsText;
    public TextView accessDetailsText;
    public TextView chargeOptionsText;
    public TextView paymentOptionsText;

    public Toolbar toolBar;

    /**
     * True from onResume until onPause or onDestroy; static, so it is shared across instances.
     */
    public static boolean resumed = false;

    public I18nFacade localizer;

    public MarkerIconFactory mapIconFactory;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page view and Firebase page tracking are both sent before the layout is built.
        GoogleAnalyticsSingleton.sendView("/content/mfm/app/mobile/charging-station-detail.html", this);
        FirebaseAnalyticsUtil.getInstance().trackPage(this, "station details", null);

        localizer = I18nFacade.getInstance();
        instance = this;
        setContentView(R.layout.activity_station_details);
        toolBar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);

        getSupportActionBar().setHomeButtonEnabled(false);
        // The up arrow reports android.R.id.home, which onOptionsItemSelected turns into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        TextView textView = ((TextView) toolBar.findViewById(R.id.topBarText));
        textView.setText(localizer.translate("stationFinder:labels.chargingStationInfo"));

        View topTextButton = findViewById(R.id.topTextButton);
        // INVISIBLE rather than GONE, so the hidden button still keeps its layout space.
        topTextButton.setVisibility(View.INVISIBLE);

        storage = new Storage(getApplicationContext());

        try {
            // On a JSONException the trace is printed and vehicle stays null; the rest of onCreate
            // handles that case.
            vehicle = new MFMVehicle(new JSONObject(storage.getActiveVehicleJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        hasGpsAccess = storage.getHasGPSAccess();

        ImageView showRouteIcon;

        Button showRoute;

        ScrollView sv;

        View hzLineDetails;
        View hzLineAddr;

        Intent i = getIntent();
        // The class loader is set before reading the extra so that the ChargeStation Parcelable
        // can be recreated.
        i.setExtrasClassLoader(ChargeStation.class.getClassLoader());
        mapIconFactory = new MarkerIconFactory(getApplicationContext());
        // The key is ChargeStation.class.toString(), which is "class " followed by the full class
        // name; senders must use the same key.
        station = i.getParcelableExtra(ChargeStation.class.toString());

        // Without a station the activity closes before any view is wired or a map requested, so
        // onMapReady never sees a null station.
        if (station == null) {
            finish();
            return;
        }

        showRoute = findViewById(R.id.showRoute);
        showRouteIcon = findViewById(R.id.showRouteIcon);

        Location location;

        if (vehicle != null) {
            final double startLatitude;
            final double startLongitude;

            // This point becomes saddr, the route's start. The order of
            // preference is the vehicle's GPS (when access is granted and the fix is valid), then
            // the last known network location, then the fixed default.
            if (hasGpsAccess && vehicle.checkVehicleHasValidGPS()) {
                startLatitude = vehicle.getLatitiude();
                startLongitude = vehicle.getLongitude();
            } else {
                LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                // getLastKnownLocation can throw SecurityException when location permission is
                // missing; that case is treated as no location.
                try {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException e) {
                    e.getMessage();
                    location = null;
                }

                if (location != null) {
                    startLatitude = location.getLatitude();
                    startLongitude = location.getLongitude();
                } else {
                    // No location available, fall back to a fixed default.
                    startLatitude = 42.3152428;
                    startLongitude = -83.210479;
                }
            }

                // Doubles are concatenated with their default string form. For example, a start of
                // 1.5,2.5 and a station at 3.0,4.0 give saddr=1.5,2.5&daddr=3.0,4.0.
                final Intent mapsIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?f=d&hl=en&saddr=" + startLatitude + "," + startLongitude
                                + "&daddr=" + station.getLatitude() + "," + station.getLongitude()));

                PackageManager packageManager = getPackageManager();
                mapsIntent.setPackage(GOOGLE_MAPS_COMPONENT);
                ComponentName cn = null;

                // resolveActivity returns null when no installed activity handles the pinned
                // intent. Any exception is treated the same way, and both buttons are then
                // disabled.
                try {
                    cn = mapsIntent.resolveActivity(getPackageManager());
                } catch (Exception e) {
                    cn = null;
                }

                if (cn != null) {
                    showRoute.setEnabled(true);
                    showRouteIcon.setEnabled(true);
                } else {
                    showRoute.setEnabled(false);
                    showRouteIcon.setEnabled(false);
                }

                // Both the text button and the icon send the same page view and Firebase event,
                // then launch the same intent. Disabled views deliver no clicks.
                showRoute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GoogleAnalyticsSingleton.sendView("/content/mfm/app/mobile/send-to-maps.html", getApplicationContext());
                        Bundle firebaseEventTracker = new Bundle();
                        firebaseEventTracker.putString("category", "station finder");
                        firebaseEventTracker.putString("action", "show in maps");
                        firebaseEventTracker.putString("label", "Google maps");
                        firebaseEventTracker.putLong("value", 1);
                        FirebaseAnalyticsUtil.getInstance().trackEvent("mfm_event", firebaseEventTracker);
                        startActivity(mapsIntent);
                    }
                });

                showRouteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GoogleAnalyticsSingleton.sendView("/content/mfm/app/mobile/send-to-maps.html", getApplicationContext());
                        Bundle firebaseEventTracker = new Bundle();
                        firebaseEventTracker.putString("category", "station finder");
                        firebaseEventTracker.putString("action", "show in maps");
                        firebaseEventTracker.putString("label", "Google maps");
                        firebaseEventTracker.putLong("value", 1);
                        FirebaseAnalyticsUtil.getInstance().trackEvent("mfm_event", firebaseEventTracker);
                        startActivity(mapsIntent);
                    }
                });
            } else {
                // Without a vehicle there is no start point, so both buttons are disabled and get
                // no listeners.
                showRoute.setEnabled(false);
                showRouteIcon.setEnabled(false);
            }
            hzLineDetails = findViewById(R.id.hzLineDetails);
            hzLineAddr = findViewById(R.id.hzLineAddr);
            sv = (ScrollView) findViewById(R.id.svDetails);

            // Header titles.
            availabilityText = (TextView) findViewById(R.id.tvAvailability);
            availabilityText.setText(R.string.ANTXTCSI11);

            accessText = (TextView) findViewById(R.id.tvAccess);
            accessText.setText(R.string.ANTXTCSI09);

            chargeOptionsTitleText = (TextView) findViewById(R.id.tvChargeOpt);
            chargeOptionsTitleText.setText(R.string.ANTXTCSI05);

            paymentOptionsTitleText = (TextView) findViewById(R.id.tvPaymentOpt);
            paymentOptionsTitleText.setText(R.string.ANTXTCSI04);

            // Details content.
            plugTitleText = (TextView) findViewById(R.id.tvPlugDetailsTitle);
            // An empty name is replaced by the translated unknown-location label.
            String plugTitle = station.name;

            if (plugTitle.isEmpty() || plugTitle == null) {
                plugTitle = localizer.translate("chargeLocations:labels.unknownLocation");
            }

            plugTitleText.setText(plugTitle);

            plugAddressText = (TextView) findViewById(R.id.tvPlugDetailsAddr);
            plugAddressText.setText(station.address);

            plugPhoneText = (TextView) findViewById(R.id.tvPlugPhoneNum);

            // An empty number hides the view. A non-empty one is shown formatted, while the dial
            // intent below uses the raw string.
            if (!station.phoneNumber.equals("")) {
                plugPhoneText.setText(PhoneNumberUtils.formatNumber(station.phoneNumber));
            } else {
                plugPhoneText.setVisibility(View.GONE);
            }

            plugPhoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + station.phoneNumber));
                    startActivity(intent);
                }
            });

            ImageView extraDetailButton = (ImageView) findViewById(R.id.extraDetail);

            // A blank or whitespace-only description hides the info button. Otherwise it opens a
            // dialog whose close button has a null listener, which just dismisses it.
            if (!(station.description.trim().isEmpty()))
            {
                extraDetailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String title = localizer.translate("stationFinder:labels.popupTitle");
                        String detailsAddressString = station.description;
                        String okLabelString = localizer.translate("global:labels.close");

                        AlertDialog stationInfo = new AlertDialog.Builder(view.getContext()).
                                setTitle(title).
                                setMessage(detailsAddressString).
                                setPositiveButton(okLabelString, null).create();

                        stationInfo.show();
                    }
                });
            }
            else
            {
                extraDetailButton.setVisibility(View.GONE);
            }

                // Content section of the screen.
                availabilityDetailsText = (TextView) findViewById(R.id.tvAvailabilityDetails);

                if (String.valueOf(station.availablePlugs).trim().isEmpty())
                    availabilityDetailsText.setText(R.string.W_STATUS_UNKNOWN);
                else
                    availabilityDetailsText.setText(String.valueOf(station.availablePlugs).trim());

                accessDetailsText = (TextView) findViewById(R.id.tvAccessDetails);

                // Mapping is by ordinal: 1, 2 and 3 get their own labels and any other value shows
                // unknown. Reordering the AccessType constants would therefore change which label
                // appears.
                switch (station.access.ordinal()) {
                    case 1:
                        accessDetailsText.setText(R.string.M_PUBLIC_SEE_HOURS_KEY);
                        break;
                    case 2:
                        accessDetailsText.setText(R.string.M_ACCESS_RESTRICTED_KEY);
                        break;
                    case 3:
                        accessDetailsText.setText(R.string.M_SHARED_RESIDENTIAL_KEY);
                        break;
                    default:
                        accessDetailsText.setText(R.string.W_STATUS_UNKNOWN);
                        break;
                }

                int charge120 = station.plugs120v;
                int charge240 = station.plugs240v;
                int fastCharge = station.dcFastCharge;

                chargeOptionsText = (TextView) findViewById(R.id.tvChargeOptDetails);

                // One map is reused, with "charge" overwritten before each translation so each
                // line gets its own count. For example, 2, 4 and 1 plugs yield the 120V, 240V and
                // fast-charge lines with 2, 4 and 1.
                HashMap<String, String> substitutionMap = new HashMap<String, String>();
                substitutionMap.put("charge", String.format("%d", charge120));

                String chargeOptionText = I18nFacade.getInstance().translateWithParams("stationFinder:labels.120V", substitutionMap);

                substitutionMap.put("charge", String.format("%d", charge240));
                String chargeOptionText240 = I18nFacade.getInstance().translateWithParams("stationFinder:labels.240V", substitutionMap);


                substitutionMap.put("charge", String.format("%d", fastCharge));
                String fastChargeString = I18nFacade.getInstance().translateWithParams("stationFinder:labels.fastChargeOutlets", substitutionMap);

                chargeOptionsText.setText(chargeOptionText + "\n" + chargeOptionText240 + "\n" + fastChargeString);

                paymentOptionsText = (TextView) findViewById(R.id.tvPaymentOptDetails);

                // An empty cost detail shows the unknown-status text.
                if (!station.costDetail.isEmpty()) {
                    paymentOptionsText.setText(station.costDetail);
                } else {
                    paymentOptionsText.setText(R.string.W_STATUS_UNKNOWN);
                }

                // This is the same view as extraDetailButton, so in Europe it is hidden even when
                // a description exists.
                if(storage.getIsEurope())
                {
                    ImageView extraDetail = (ImageView) findViewById(R.id.extraDetail);
                    extraDetail.setVisibility(View.GONE);
                }

            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.gmStationDetailsMap);
            // The callback arrives later in onMapReady, which by then can rely on station being
            // non-null.
            mapFragment.getMapAsync(this);

            //set the distance text from vehicle with the image.
            distanceText = (TextView) findViewById(R.id.distanceFromVehicle);

            // The distance needs the car and, as for the route above, its GPS fix; without them the
            // text stays empty.
            if (vehicle != null && hasGpsAccess && vehicle.checkVehicleHasValidGPS()) {
                Location vehicleLocation = new Location("");
                vehicleLocation.setLatitude(vehicle.getLatitiude());
                vehicleLocation.setLongitude(vehicle.getLongitude());

                Location stationLocation = new Location("");
                stationLocation.setLatitude(station.getLatitude());
                stationLocation.setLongitude(station.getLongitude());

                // distanceTo gives metres; it is then converted using the stored units setting,
                // where "UNIT_MET" in any case means kilometres.
                float distance = vehicleLocation.distanceTo(stationLocation);
                boolean isMetric = storage.getUnitsOfMeasure().equalsIgnoreCase("UNIT_MET");

                distance = CommonUtils.distanceConversionForMeters(distance, isMetric);
                String unit = isMetric ? "km" : "mi";

                HashMap<String, String> stationDistanceSubstitution = new HashMap<String, String>();
                // %.2f rounds to two decimals, so 12.3456 becomes "12.35 km"; String.format uses
                // the default locale.
                stationDistanceSubstitution.put("distance", String.format("%.2f %s", distance, unit));

                String stationTitle = I18nFacade.
                        getInstance().
                        translateWithParams("stationFinder:labels.stationDistance", stationDistanceSubstitution);

                distanceText.setText(stationTitle);
            }

            distanceIcon= (ImageView) findViewById(R.id.distanceFromVehicleImage);

            boolean checkIfPubliclyAccessible = station.access.equals(ChargeStation.AccessType.PUBLIC);

            // The same resource is used again in onMapReady, so the list icon and the map marker
            // match.
            int resource = station.markerIcon(vehicle, storage.getHasGPSAccess());

            distanceIcon.setImageResource(resource);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        int resource = station.markerIcon(vehicle, storage.getHasGPSAccess());

        // The fast-charge flag is true when the station has at least one DC fast-charge plug.
        BitmapDescriptor iconDescriptor = mapIconFactory.
                createMarkerIcon(resource, station.dcFastCharge > 0);

        googleMap = map;
        // Gestures and the map toolbar are off, so the map is a fixed preview of the station.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // A no-op click listener, so tapping the map does nothing.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }
        });
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(station.getLatitude(), station.getLongitude()))
                .icon(iconDescriptor));
        // The camera jumps without animation to the marker at DEFAULT_ZOOM_LEVEL.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(station.getLatitude(), station.getLongitude()), DEFAULT_ZOOM_LEVEL));
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Timers are synced on every resume. Fullscreen is requested only when the ColorRegistry
        // instance is active.
        AppFacade.staticSyncTimers();

        if (ColorRegistry.getInstance().active)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is dispatched normally first, then timers are synced; the dispatch result is
        // returned unchanged.
        boolean dispatchResult = super.dispatchTouchEvent(ev);
        AppFacade.staticSyncTimers();
        return dispatchResult;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resumed = false;
        // Clearing the static handle stops other code from reaching a destroyed activity through
        // it.
        instance = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // As in the search results screen, timers are synced only when the activity is paused
        // without finishing.
        if (!this.isFinishing()) {
            AppFacade.staticSyncTimers();
        }
    }
}
