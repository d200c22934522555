/*
 * Runs on the handheld as a Wearable listener service that turns watch messages into server calls
 * and replies. onMessageReceived connects the data client and hands each event to
 * ensureInformationFromBT along with this service, and executeBasedOnNodeProximity then switches
 * on the message path. A refresh starts DataRefreshTask, whose success starts VehicleRefreshTask
 * and LastTripTask, and the vehicle's coordinates in turn start a LocationTask; each result goes
 * back through mobileDataClient. Lock, unlock and engine paths run an ActionTask raced against an
 * ActionTimeoutRunnable. The storage created in onCreate supplies the token, server address and
 * access flags these steps read.
 */
package com.melbevan.cs.network;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.melbevan.cs.constants.Constants;
import com.melbevan.cs.exceptions.AdminPermissionsError;
import com.melbevan.cs.exceptions.SDNErrorException;
import com.melbevan.cs.interfaces.NodeInformant;
import com.melbevan.cs.objects.LastTrip;
import com.melbevan.cs.objects.MFMVehicle;
import com.melbevan.cs.util.FordAPI;
import com.melbevan.cs.util.LocationClient;
import com.melbevan.cs.util.Storage;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileListenerService extends WearableListenerService implements NodeInformant {

    public static final String TAG = MobileListenerService.class.getName();

    public boolean USE_VEHICLE_STORAGE = false;

    /**
     * How long to wait for a vehicle action to finish.
     *
     * <p>Units in milliseconds.
     */
    public int vehicleActionTimeout = 10 * 1000; // 10 seconds.

    /**
     * Supplies the phone's last known location for the distance in LocationTask; connected on each
     * refresh request and disconnected in onDestroy.
     */
    public LocationClient locationClient;
    /**
     * Carries replies back to the watch; connected again on every incoming message in
     * onMessageReceived and disconnected in onDestroy.
     */
    public MobileDataClient mobileDataClient;

    /**
     * Holds the login token, guest flag, server address and access flags; assigned in onCreate, so
     * it stays null until the service is created.
     */
    public Storage storage;

    /**
     * Applies the correct API path based on user login type.
     */
    private void alignPathToServer() {

        // Runs at the top of each proximity-approved message, so the API class holds the stored
        // address and services path before any task started below builds an API instance; guest
        // mode selects guestservices, other logins services.
        FordAPI.setRemoteAddress(storage.getRemoteAddress());
        FordAPI.setServicesString(storage.getGuestMode() ? "guestservices"
                : "services");
    }

    /**
     * Logout the user by clearing stored data.
     */
    private void logoutUser() {

        // Clears stored data and then tells the watch the user is logged out; reached when a
        // refresh task gets an admin permissions error from the server.
        storage.clear();
        mobileDataClient.sendUserLogOut();
    }

    @Override
    public void executeBasedOnNodeProximity(boolean nearby,
            MessageEvent messageEvent) {
        // The caller decides proximity; a message from a node that is not nearby is dropped before
        // any server setup.
        if (!nearby) {
            return;
        }
        String path = messageEvent.getPath();

        // / On MAIN UI THREAD
        Handler handler = new Handler();

        // Align network information with API.
        alignPathToServer();

        // A path not listed below reaches the default case and throws, so these strings must match
        // the paths WearDataClient sends.
        switch (path) {
        case "/start/login":
            // Opens the phone app's launch activity so the user can sign in on the phone.
            Context context = this;
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            startActivity(intent);
            break;
        case "/data/refresh":
            // Refresh happens only with a stored token and persistent login; in every other case
            // the watch is sent a logout instead of data.
            if (storage.getToken() != null && storage.isPersistentLogin()) { // persistent
                                                                             // login,
                                                                             // just
                                                                             // refresh!
                locationClient.connect();
                new DataRefreshTask().execute();
            }
            else { // not persistent, log 'em out
                mobileDataClient.sendUserLogOut();
            }
            break;
        case "/action/unlock": {
            // The action runs in the background while a timeout is posted on the handler;
            // whichever finishes first decides what the watch hears, because ActionTimeoutRunnable
            // only acts on a task still running.
            ActionTask at = new ActionTask("/action/unlock", messageEvent
                    .getSourceNodeId());
            at.execute();
            handler.postDelayed(new ActionTimeoutRunnable(at, messageEvent
                    .getSourceNodeId()), vehicleActionTimeout);
        }
            break;
        case "/action/lock": {
            ActionTask at = new ActionTask("/action/lock", messageEvent
                    .getSourceNodeId());
            at.execute();
            handler.postDelayed(new ActionTimeoutRunnable(at, messageEvent
                    .getSourceNodeId()), vehicleActionTimeout);
        }
            break;
        case "/action/start_engine": {
            ActionTask at = new ActionTask("/action/start_engine", messageEvent
                    .getSourceNodeId());
            at.execute();
            handler.postDelayed(new ActionTimeoutRunnable(at, messageEvent
                    .getSourceNodeId()), vehicleActionTimeout);
        }
            break;
        case "/action/stop_engine": {
            ActionTask at = new ActionTask("/action/stop_engine", messageEvent
                    .getSourceNodeId());
            at.execute();
            handler.postDelayed(new ActionTimeoutRunnable(at, messageEvent
                    .getSourceNodeId()), vehicleActionTimeout);
        }
            break;
        case "/data/analytics/data":
            // Analytics are forwarded only for a logged-in user; without a token the message is
            // ignored.
            if (storage.getToken() == null) { // untracked
                return;
            }
            String jsonTrackingData = "";
            try {
                // The payload is the JSON text built on the watch; if decoding fails the empty
                // string reaches sendTrackingInformation, where parsing fails and nothing is sent.
                jsonTrackingData = new String(messageEvent.getData(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sendTrackingInformation(jsonTrackingData);
            break;
        case "/data/analytics/timing":
            if (storage.getToken() == null) { // untracked
                return;
            }
            // The watch writes the long at the start of its byte array; flip sets the read
            // position back to zero so getLong reads those first eight bytes, e.g. 1500 ms arrives
            // as 00 00 00 00 00 00 05 DC.
            ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE);
            buffer.put(messageEvent.getData());
            buffer.flip(); // need flip
            long time = buffer.getLong();
            sendTimingTrackingInformation(time);
            break;
        default:
            throw new RuntimeException("Unknown message: " + messageEvent);
        }
    }

    public Bitmap imageToSendToWear(String fileLocation) {
        return openImageFileAsset(fileLocation);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The clients and storage are built here because they take the service as a Context, which
        // is attached to the service by the time onCreate runs.
        mobileDataClient = new MobileDataClient(this);
        locationClient = new LocationClient(this);
        storage = new Storage(this);
    }

    @Override
    public void onDestroy() {
        // Disconnect clients.
        mobileDataClient.disconnect();
        locationClient.disconnect();

        // Disconnect from super.
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        // The data client is connected before the hand-off, and this service is passed along as
        // the NodeInformant that owns executeBasedOnNodeProximity.
        mobileDataClient.connect();
        mobileDataClient.ensureInformationFromBT(messageEvent, this);

    }

    public Bitmap openImageFileAsset(String imageFileLocation) {
        Bitmap bitMap = null;
        AssetManager assetMgr = getApplicationContext().getAssets();
        InputStream inputStream = null;
        // An empty path returns null without touching assets; a path missing from assets falls
        // back to the default vehicle image, and if that also fails the result is null.
        if (imageFileLocation.equals("")) {
            return null;
        }
        try {
            inputStream = assetMgr.open(imageFileLocation);
            bitMap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            // Fall back to the default vehicle image.
            try {
                inputStream = assetMgr
                        .open("www/webapp/content/dam/mfm/vehicles/default.png");
                bitMap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return bitMap;
    }

    public void sendTimingTrackingInformation(long time) {

        // Reports the watch's time-in-app as a timing under the Wear category, with no label.
        GoogleAnalyticsSingleton.sendTiming("Wear",
                time, "Time in app", null, this);
    }

    public void sendTrackingInformation(String jsonTrackingData) {
        try {
            // The JSON must hold trackingpath, weardevicecodename, wearsdkversion and
            // playserviceversion, the keys WearDataClient packages; any missing key throws
            // JSONException and neither analytics call is made.
            JSONObject json = new JSONObject(jsonTrackingData);
            // Custom dimensions 1 to 3 carry the watch's hardware name, SDK level and Play
            // services version; dimension 4 is the fixed Android Wear label.
            GoogleAnalyticsSingleton.DimensionData firstCustomDimension = new GoogleAnalyticsSingleton.DimensionData(
                    1, json.getString("weardevicecodename"));
            GoogleAnalyticsSingleton.DimensionData secondCustomDimension = new GoogleAnalyticsSingleton.DimensionData(
                    2, json.getString("wearsdkversion"));
            GoogleAnalyticsSingleton.DimensionData thirdCustomDimension = new GoogleAnalyticsSingleton.DimensionData(
                    3, json.getString("playserviceversion"));
            GoogleAnalyticsSingleton.DimensionData fourthCustomDimension = new GoogleAnalyticsSingleton.DimensionData(
                    4, "Android Wear");
            // View Tracking.. Page Views
            GoogleAnalyticsSingleton.sendView(json.getString("trackingpath"), this,
                    firstCustomDimension, secondCustomDimension, thirdCustomDimension,
                    fourthCustomDimension);

            // Firebase .. Event ***************************
            Bundle bundle = new Bundle();
            bundle.putString("trackingpath", json.getString("trackingpath"));
            bundle.putString("weardevicecodename",
                    json.getString("weardevicecodename"));
            bundle.putString("wearsdkversion", json.getString("wearsdkversion"));
            bundle.putString("playserviceversion",
                    json.getString("playserviceversion"));
            FirebaseAnalyticsUtil.getInstance().trackEvent("mfm_watch", bundle);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Retrieve the most recent trip from the server.
     */
    public class LastTripTask extends AsyncTask<Void, Void, LastTrip> {

        private LastTripTask() {
        }

        @Override
        public LastTrip doInBackground(Void... args) {
            LastTrip result = null;

            try {
                FordAPI fAPI = new FordAPI(storage.getToken(), getResources());

                ArrayList<LastTrip> trips = fAPI.getLastTrips();

                // Only the first trip returned is used; an empty list makes get(0) throw, which
                // the catch below absorbs.
                result = trips.get(0);
            } catch (Exception e) {
                // No trip available; result stays null.
            }

            return result;
        }

        @Override
        public void onPostExecute(LastTrip result) {
            if (result != null) {
                // The watch gets either the trip as JSON text or the literal NO_DATA marker in the
                // same message.
                mobileDataClient.sendLastTripJson(result.toJsonObj().toString());
            } else {
                mobileDataClient.sendLastTripJson("NO_DATA");
            }
        }
    }

    /**
     * Fetches the active vehicle's JSON and, on success, sends the raw JSON, status, range figures
     * and image to the watch and starts a LocationTask for the vehicle's position.
     */
    public class VehicleRefreshTask extends AsyncTask<Void, Void, JSONObject> {

        private VehicleRefreshTask() {
        }

        @Override
        public JSONObject doInBackground(Void... args) {
            JSONObject result = null;

            try {
                FordAPI fAPI = new FordAPI(storage.getToken(), getResources());

                result = fAPI.getVehicleJson();
            } catch (SDNErrorException e) {
                // display error on tablet
                mobileDataClient.sendErrorMessage(e.getMessage());
            } catch (AdminPermissionsError e) {
                // After a logout the result stays null, so onPostExecute sends nothing further.
                logoutUser();
            } catch (JSONException | IOException e) {
                // result stays null.
            }

            return result;
        }

        @Override
        public void onPostExecute(JSONObject data) {
            // A null result sends nothing here, so after an API error the watch only gets the
            // error message or logout sent from doInBackground.
            if (data != null) {

                // Send json data
                mobileDataClient.sendActiveVehicleJson(data.toString());

                MFMVehicle vehicle = null;

                try {
                    // Building the vehicle or any later step can throw; the catch below then skips
                    // the remaining sends, so the raw JSON may already have reached the watch
                    // without status or image.
                    vehicle = new MFMVehicle(data);

                    // Get location
                    new LocationTask(vehicle.getLatitiude(),
                            vehicle.getLongitude(), vehicle.getDistanceUnit())
                            .execute();

                    // The first argument is fixed at true; the access flags read here were stored
                    // by DataRefreshTask.onPostExecute, which finishes on the main thread before
                    // this onPostExecute can run.
                    mobileDataClient.sendStatus(true, vehicle.hasGas(),
                            storage.getPendingAuth(),
                            storage.getHasGPSAccess(),
                            storage.getHasRemoteCommandsAccess(),
                            storage.getIsEurope(), storage.getLocale());

                    // Send range and charge information..
                    if (vehicle.hasGas()) {
                        // Gas and EV range are checked separately, so a vehicle with both sends
                        // both and one with neither sends no range.
                        mobileDataClient.sendRangeGas(vehicle.getGasDistance(),
                                vehicle.getDistanceUnit(),
                                vehicle.getGasPercent());
                    }
                    if (vehicle.hasEv()) {
                        mobileDataClient.sendRangeEv(vehicle.getEvDistance(),
                                vehicle.getDistanceUnit(),
                                vehicle.getEvPercent(),
                                vehicle.getChargeStatus(),
                                vehicle.getTimeToFullCharge(),
                                vehicle.getPref24Hr());
                    }

                    String attemptedFile = null;

                    attemptedFile = vehicle.getVehicleImageString();
                    // The path is looked up in the app's assets. If it is absent, the first "GREY"
                    // becomes "MAGNETIC" before the asset load, which has its own default-image
                    // fallback.
                    try {
                        // Opening and closing the asset only tests that it exists; the image
                        // itself is decoded later in openImageFileAsset.
                        getAssets().open(attemptedFile).close();
                    } catch (IOException e) {
                        attemptedFile = attemptedFile.replaceFirst("GREY",
                                "MAGNETIC");
                    }
                    mobileDataClient.sendActiveVehicleImage(imageToSendToWear(attemptedFile));

                } catch (Exception e) {
                    // Ignore vehicle data that cannot be processed.
                }
            }
        }
    }

    /**
     * Reverse-geocodes the vehicle's coordinates into address text and sends it with the
     * phone-to-vehicle distance in the vehicle's unit.
     */
    public class LocationTask extends AsyncTask<Void, Void, Address> {

        public final float latitude;
        public final float longitude;
        /**
         * distanceUnitMiles selects miles; any other non-null value selects the kilometre
         * conversion.
         */
        public final String distanceUnit;

        public LocationTask(float lat, float lon, String distanceUnit) {
            this.latitude = lat;
            this.longitude = lon;
            this.distanceUnit = distanceUnit;
        }

        @Override
        public Address doInBackground(Void... args) {
            Address address = null;

            // The device's default locale is used, so address lines come back in the user's
            // language.
            Geocoder coder = new Geocoder(MobileListenerService.this,
                    Locale.getDefault());

            try {
                // Only one result is requested; an empty list or a geocoder failure leaves the
                // address null.
                address = coder
                        .getFromLocation(this.latitude, this.longitude, 1)
                        .get(0);
            } catch (Exception e) {
                // address stays null.
            }

            return address;
        }

        @Override
        public void onPostExecute(Address address) {

            if (address != null) {
                StringBuilder builder = new StringBuilder();

                // Lines are joined with newlines and no trailing one; lines A and B give "A\nB".
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    builder.append(address.getAddressLine(i));
                    if (i != address.getMaxAddressLineIndex()) {
                        builder.append("\n");
                    }
                }

                Location location = locationClient.getLastLocation();

                // -1 marks an unknown distance when the phone has no last location; the address is
                // still sent.
                float convertedDistance = -1;

                if (location != null) {

                    // distanceBetween writes metres into distance[0]; miles use 0.00062137 per
                    // metre, so 1609 m becomes about 1.0 mile.
                    float[] distance = new float[1];
                    Location.distanceBetween(location.getLatitude(),
                            location.getLongitude(), this.latitude,
                            this.longitude, distance);

                    switch (distanceUnit) {
                    case "distanceUnitMiles":
                        convertedDistance = distance[0] * 0.00062137f;
                        break;
                    default:
                        convertedDistance = distance[0] * Constants.METER_TO_KM_CONVERT;
                        break;
                    }
                }

                mobileDataClient.sendLocation(builder.toString(),
                        convertedDistance, this.distanceUnit);
            } else {
                // A failed lookup sends the NO_DATA marker for both text and unit with distance 0,
                // distinct from the -1 used for a missing phone location.
                mobileDataClient.sendLocation("NO_DATA", 0, "NO_DATA");
            }
        }
    }

    /**
     * First step of a refresh: fetches the current driver's info and, only when it arrives, starts
     * the vehicle and last trip tasks and records the access flags.
     */
    public class DataRefreshTask extends AsyncTask<Void, Void, JSONObject> {

        private DataRefreshTask() {
        }

        @Override
        public JSONObject doInBackground(Void... args) {
            JSONObject result = null;

            try {
                FordAPI fAPI = new FordAPI(storage.getToken(), getResources());

                result = fAPI.getCurrentDriverInfo();
            } catch (SDNErrorException e) {
                // display error on tablet
                mobileDataClient.sendErrorMessage(e.getMessage());
            } catch (AdminPermissionsError e) {
                logoutUser();
            } catch (JSONException | IOException e) {
                // result stays null.
            }

            return result;
        }

        @Override
        public void onPostExecute(JSONObject data) {

            // Both flags default to false and are stored even when data is null, so a failed
            // refresh clears GPS and remote access in storage.
            boolean hasGpsAccess = false;
            boolean hasRemoteAccess = false;

            if (data != null) {

                // Update vehicle
                new VehicleRefreshTask().execute();

                // Update access
                try {
                    // The flags are strings under getCurrentDriverInfoResponse.result; only "1"
                    // grants access, so "0" or any other value gives false, and a missing key
                    // throws before either is set and leaves both false.
                    String gpsa = data.getJSONObject("getCurrentDriverInfoResponse")
                            .getJSONObject("result").getString("HASGPSACCESS");

                    String rca = data.getJSONObject("getCurrentDriverInfoResponse")
                            .getJSONObject("result")
                            .getString("HASREMOTECONTROLACCESS");
                    hasRemoteAccess = rca.equals("1");
                    hasGpsAccess = gpsa.equals("1");
                } catch (JSONException e) {
                    // Default values are false
                }
                // Update last trip
                new LastTripTask().execute();
            } else {
                // Send no data..
                mobileDataClient.sendNoDataAvailable();
            }

            storage.setHasGPSAccess(hasGpsAccess);
            storage.setHasRemoteCommandsAccess(hasRemoteAccess);
        }
    }

    /**
     * Class for executing a vehicle action from the wear device.
     */
    public class ActionTask extends AsyncTask<Void, Void, Void> {

        /**
         * Id of the watch node that asked for the action; success, failure and timeout replies all
         * go to it.
         */
        public final String sourceNode;

        public final String actionType;

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns, so a recorded failure is seen there.
         */
        public Exception backgroundError;

        public ActionTask(String actionType, String sourceNode) {
            this.actionType = actionType;
            this.sourceNode = sourceNode;
        }

        @Override
        public Void doInBackground(Void... args) {

            FordAPI fAPI = new FordAPI(storage.getToken(), getResources());

            try {
                // actionType is one of the four action paths chosen in
                // executeBasedOnNodeProximity.
                switch (this.actionType) {
                case "/action/unlock":
                    fAPI.unlock();
                    break;
                case "/action/lock":
                    fAPI.lock();
                    break;
                case "/action/start_engine":
                    fAPI.startEngine();
                    break;
                case "/action/stop_engine":
                    fAPI.stopEngine();
                    break;
                }
            } catch (Exception e) {
                backgroundError = e; // Store this error for use later.
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            /*
             * If backgroundError is not null, then an exception occurred during
             * the API calls in doInBackground. Send ERROR back to node.
             */
            if (backgroundError != null) {
                mobileDataClient.sendActionFailure(this.sourceNode);
            }
            else {
                mobileDataClient.sendActionSuccess(this.sourceNode);
            }
        }
    }

    /**
     * Posted with vehicleActionTimeout; if the action is still running it is cancelled and the
     * node told of failure. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
     * the node hears one result rather than two.
     */
    public final class ActionTimeoutRunnable implements Runnable {

        public ActionTask actionTask;

        public String sourceNodeId;

        public ActionTimeoutRunnable(ActionTask actionTask, String sourceNodeId) {
            super();
            this.actionTask = actionTask;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public void run() {
            // A task that has already finished has sent its own result, so nothing more is sent.
            if (this.actionTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.actionTask.cancel(true);
                mobileDataClient.sendActionFailure(this.sourceNodeId);
            }
        }
    }
}
