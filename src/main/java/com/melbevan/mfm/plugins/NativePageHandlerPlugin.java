/*
 * Lets the web layer open native screens and run native commands through two Cordova actions.
 * "openNativePage" takes a view id and launches the vehicle locator, the station finder or the PIN
 * flow, or brings an already running locator or finder screen to the front. "handleNativeCommand"
 * takes a command name and an optional JSON object, then runs one case of a switch: sending the
 * app home, closing native screens, updating the vehicle locator UI on the main thread,
 * repositioning notifications, showing a push dialog or opening a maps query. The static
 * `instance` fields of the locator and finder activities decide between launching and reordering.
 * Each handled action reports success or an error through the callback.
 */
package com.melbevan.mfm.plugins;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.core.AppFacade;
import app.cache.StationCache;
import app.core.security.NotificationComparator;
import app.core.security.NotificationManager2;
import app.core.security.PinManager;
import app.notification.model.NotificationItem;
import app.notification.model.NotificationPayload;
import app.core.strings.I18nFacade;
import app.core.strings.NotificationPopup;
import app.util.text.builder.HtmlTextFormatter;

import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.activities.StationFinderActivity;
import com.melbevan.mfm.activities.VehicleLocatorActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativePageHandlerPlugin extends CordovaPlugin {
    /**
     * Gives the region flag and the stored active-vehicle JSON; built once per plugin object from
     * the application facade.
     */
    public Storage store;

    public NativePageHandlerPlugin() {
        store = new Storage(AppFacade.getInstance());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Called by JS to open a native page
        if ("openNativePage".equals(action)) {
            // The view id is argument 0; if it is missing, getString throws a JSONException out of
            // execute.
            String viewId = args.getString(0);
            // Only a matched case sets this, so an unknown view id ends in the error callback
            // below.
            boolean findView = false;

            switch (viewId) {
                case "vehicle_locator":
                    findView = true;
                    // A null instance means no locator screen is running, so the facade launches
                    // one; otherwise the running screen is reused.
                    if (VehicleLocatorActivity.instance == null) {
                        // Set before the start call so the facade sees the locator as active while
                        // it launches; in Europe it does not launch, so the shell's resume must not
                        // start it either.
                        AppFacade.isVehicleLocatorActive = !store.getIsEurope();
                        AppFacade.getInstance().startVehicleLocatorMap();
                    } else {
                        Intent i = new Intent(AppFacade.getInstance(), VehicleLocatorActivity.class);
                        // REORDER_TO_FRONT moves the existing activity to the top of its task
                        // instead of creating a second copy.
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        AppFacade.getInstance().startActivity(i);
                    }
                    break;
                case "stationFinder":
                    findView = true;
                    if (StationFinderActivity.instance == null) {
                        AppFacade.getInstance().startMap();
                    } else {
                        Intent i = new Intent(AppFacade.getInstance(), StationFinderActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        AppFacade.getInstance().startActivity(i);
                    }
                    break;
                case "PINPAGE":
                    findView = true;
                    // Any open station finder screens are closed first; then PIN entry is shown if
                    // a PIN is set, or PIN setup if not.
                    if (StationFinderActivity.instance != null) {
                        StationFinderActivity.finishAllScreens();
                    }

                    if (PinManager.getInstance().hasPin()) {
                        AppFacade.getInstance().handlePin();
                    } else {
                        AppFacade.getInstance().showSetPin();
                    }
                    break;
            }

            if (findView) {
                callbackContext.success();
            } else {
                callbackContext.error("No Native view found to load");
            }

            // Returning true tells Cordova the action was recognised even when the callback
            // reports an error.
            return true;
        } else if ("handleNativeCommand".equals(action)) {
            // The command name is argument 0; the optional argument 1 carries the command's
            // parameters.
            String nativeCommand = args.getString(0);
            // Defaults to an empty object, kept when argument 1 is missing or null. If it is not an
            // object, a JSON_EXCEPTION result is sent and dispatch still continues. Commands that
            // read keys from commandData then throw JSONException.
            JSONObject commandData = new JSONObject();
            try {
                if (!args.isNull(1)) {
                    commandData = args.getJSONObject(1);
                }
            } catch (JSONException jsonException) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, "Found JSON exception: " + jsonException));
            }

            boolean findCommand = false;
            switch (nativeCommand) {
                case "background":
                    findCommand = true;
                    // A HOME intent moves the app to the background without finishing any of its
                    // activities.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    AppFacade.getInstance().startActivity(intent);
                    break;
                case "ACTIVITY":
                    findCommand = true;
                    // Marks the app as no longer on a native page before closing any station
                    // finder screens.
                    AppFacade.getInstance().setIsNativePage(false);
                    if (StationFinderActivity.instance != null) {
                        StationFinderActivity.finishAllScreens();
                    }
                    break;
                case "CHECK_PIN":
                    findCommand = true;
                    if (StationFinderActivity.instance != null) {
                        StationFinderActivity.finishAllScreens();
                    }
                    AppFacade.getInstance().showCheckPin();
                    break;
                case "refresh_vehicle_locator":
                    findCommand = true;
                    // Cordova does not call execute on the main thread, so view changes are posted
                    // to the plugin's activity.
                    Activity mActivity = cordova.getActivity();
                    Runnable mRunnable = new Runnable() {
                        public void run() {
                            // The instance is read when the runnable runs, so a locator closed in
                            // between is skipped rather than touched.
                            VehicleLocatorActivity activity = VehicleLocatorActivity.instance;
                            if (activity != null) {
                                View decorView = activity.getWindow().getDecorView();
                                // Zero clears all system UI visibility flags, so bars hidden by
                                // earlier flags are shown again.
                                int uiOptions = 0;
                                decorView.setSystemUiVisibility(uiOptions);

                                // Ends the loading state: hides the progress overlay, stops the
                                // spinner, fades its background to alpha 0 and re-enables the
                                // buttons, then refreshes the vehicle with true.
                                activity.enableRefreshButton();
                                activity.progressView.setVisibility(View.GONE);
                                activity.spinnerView.clearAnimation();
                                activity.spinnerBackground.setAlpha(0f);
                                activity.directionsButton.setEnabled(true);
                                activity.refreshVehicle(true);
                            }
                        }
                    };
                    // Execute the Runnable in the main thread by adding it to the Activity's queue of actions by calling  Activity.runOnUiThread(Runnable).
                    mActivity.runOnUiThread(mRunnable);
                    break;
                case "command_complete":
                    findCommand = true;
                    mActivity = cordova.getActivity();
                    mRunnable = new Runnable() {
                        public void run() {
                            VehicleLocatorActivity vehicleLocatorActivity = VehicleLocatorActivity.instance;
                            if (vehicleLocatorActivity != null) {
                                vehicleLocatorActivity.enableRefreshButton();
                            }
                        }
                    };
                    // Execute the Runnable in the main thread by adding it to the Activity's queue of actions by calling  Activity.runOnUiThread(Runnable).
                    mActivity.runOnUiThread(mRunnable);
                    break;
                // These two commands are only answered with success; nothing else is done for
                // them.
                case "command_bar":
                    findCommand = true;
                    break;
                case "command_bar_hide":
                    findCommand = true;
                    break;
                case "reposition_notifications":
                    findCommand = true;
                    // notifOffset is required; a missing key throws before any notification is
                    // changed.
                    Integer notifOffset = commandData.getInt("notifOffset");
                    // make sure the shared instance exists
                    StationCache.getInstance();
                    // Stays null when the manager holds no notifications; the popup then gets null
                    // and its hasNotifications flag is left as it was.
                    ArrayList notifications = null;
                    NotificationManager2 notificationManager = NotificationManager2.getInstance();
                    NotificationPopup notificationPopup = NotificationPopup.getInstance();
                    if (!notificationManager.notifications.isEmpty()) {
                        // The values are copied into a new list, so the sort reorders only this
                        // list and not the manager's map.
                        notifications = new ArrayList<>(notificationManager.notifications.values());
                        Collections.sort(notifications, new NotificationComparator(notificationManager));
                        for (NotificationItem item : (ArrayList<NotificationItem>) notifications) {
                            NotificationPayload payload = item.payload;
                            // Every notification gets the same offset, e.g. 40 for all three of
                            // three items.
                            payload.notifOffset = notifOffset;
                            item.payload = payload;
                        }
                        notificationPopup.hasNotifications = true;
                    }
                    notificationPopup.updateNotifications(notifications);
                    break;
                case "push_dialog":
                    findCommand = true;
                    // All five keys are required; if any one is missing, getString throws and no
                    // dialog is shown.
                    String message = commandData.getString("message");
                    String title = commandData.getString("title");
                    String positiveButtonText = commandData.getString("positiveButton");
                    String negativeButtonText = commandData.getString("negativeButton");
                    String contextPush = commandData.getString("msgCode");
                    AppFacade.getInstance().showPushDialogPopUp(message, title, positiveButtonText, negativeButtonText, contextPush);
                    break;
                case "HIDE_ALL_NOTIFICATIONS":
                    findCommand = true;
                    // This command only clears the station cache.
                    StationCache.getInstance().clearAll();
                    break;
                case "NATIVE_MAP":
                    findCommand = true;
                    // The translated label is the fallback name for the query when no vehicle
                    // nickname can be read.
                    String nearbyName = I18nFacade.getInstance().translate("applewatch:labels.W_APPLEWATCH_LOCATION_TITLE");
                    JSONObject activeVehicleObj = null;
                    try {
                        // If the stored JSON does not parse or has no "vehiclenickname", the catch
                        // leaves the fallback label in place; spaces become "+", so "My Car" gives
                        // "My+Car".
                        activeVehicleObj = new JSONObject(store.getActiveVehicleJson());
                        nearbyName = activeVehicleObj.getString("vehiclenickname").replace(" ", "+");
                    } catch(JSONException je){
                        je.getMessage();
                    }
                    // The query starts with the mode parameter from the required
                    // "transportationMode" key.
                    String googleMapString = HtmlTextFormatter.startBuilder("&mode=").append(commandData.getString("transportationMode")).toString();
                    if(commandData.has("destination")){
                        // Each optional location is a two-element array joined with a comma, e.g.
                        // ["1.5","2.5"] gives "&daddr=1.5,2.5".
                        JSONArray destinationGeoArr = commandData.getJSONArray("destination");
                        googleMapString += "&daddr="+destinationGeoArr.getString(0)+","+destinationGeoArr.getString(1);
                    }
                    if(commandData.has("source")){
                        JSONArray sourceGeoArr = commandData.getJSONArray("source");
                        googleMapString += "&saddr="+sourceGeoArr.getString(0)+","+sourceGeoArr.getString(1);
                    }
                    if(commandData.has("nearbyLocation")){
                        JSONArray nearbyGeoArr = commandData.getJSONArray("nearbyLocation");
                        googleMapString += "&ll="+nearbyGeoArr.getString(0)+","+nearbyGeoArr.getString(1);
                    }
                    // The name always comes last in brackets, e.g. "&q=(My+Car)".
                    googleMapString += "&q=("+nearbyName+")";

                    AppFacade.getInstance().openInMaps(googleMapString);
                    break;
                default:
                    break;
            }

            if (findCommand) {
                callbackContext.success();
            } else {
                // Reached for command names that match no case, including the default branch.
                callbackContext.error("Invalid native command");
            }

            return true;
        }
        // False lets Cordova report any other action as not found.
        return false;
    }
}
