/*
 * Bridges commands from the web layer of a Cordova app into native session state. Only the
 * "transferDataToNative" action is handled. Its first argument is a command name, which is mapped
 * to an internal event name; its second is an ampersand-separated key=value string that some
 * events parse. Each event updates the shared AppFacade, AppTimer, PinManager and Storage objects.
 * The callback then gets success for a recognised command, or an error otherwise.
 */
package com.melbevan.mfm.plugins;

import android.os.Handler;

import app.core.AppFacade;
import app.core.security.PinManager;
import app.cache.StationCache;

import com.melbevan.cs.util.AppTimer;
import com.melbevan.cs.util.CommonUtils;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.activities.VehicleLocatorActivity;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataTransferPlugin extends CordovaPlugin {
    public AppFacade fordCordovaActivity = AppFacade.getInstance();
    public AppTimer timer = AppTimer.getInstance();
    public PinManager pinModel = PinManager.getInstance();
    /**
     * Field initialisers run in declaration order, so the facade captured above is already set
     * when this Storage is built, once per plugin instance.
     */
    public Storage store = new Storage(fordCordovaActivity);

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Any other action returns false, which Cordova reports to the caller as an unhandled
        // action.
        if ("transferDataToNative".equals(action)) {
            String nativeCommand = args.getString(0);
            String parameterString = args.getString(1);
            boolean successfulResult = false;
            HashMap parameterMap;
            JSONObject parameterObject;
            String token;

            String eventName = "";
            // A command with no mapping leaves eventName empty, which falls to the default branch
            // below and ends in the error callback. "PIN_TIMER_EXTEND" is the one command passed
            // through under its own name.
            switch (nativeCommand) {
                case "log_in":
                    eventName = "PIN_ON";
                    break;

                case "log_out":
                    eventName = "PIN_OFF";
                    break;

                case "vehicle_status":
                    eventName = "GET_VEHICLE_STATUS";
                    break;

                case "account_settings":
                    eventName = "PIN_AUTHORIZE";
                    break;

                case "enable_biometrics":
                    eventName = "PIN_BIOMETRIC_ENABLE";
                    break;

                case "disable_biometrics":
                    eventName = "PIN_BIOMETRIC_DISABLE";
                    break;

                case "PIN_TIMER_EXTEND":
                    eventName = "PIN_TIMER_EXTEND";
                    break;

                case "PINOFF":
                    eventName = "PIN_CLEAR";
                    break;
            }


            switch (eventName) {
                case "GET_VEHICLE_STATUS":
                    parameterMap = new HashMap<String, String>();
                    // Each pair is split at its first '=' only, so "locale=en&data=a=b" yields
                    // locale→en and data→a=b. A repeated key keeps its last value.
                    for (String s : parameterString.split("&")) {
                        String[] temp = s.split("=", 2);
                        parameterMap.put(temp[0], temp[1]);
                    }
                    if(parameterMap.get("locale") != null)
                    {
                        store.setLocale((String)parameterMap.get("locale"));
                    }
                        if (parameterMap.get("data") != null) {
                        String vehicle = (String) parameterMap.get("data");
                        store.setActiveVehicleFromJson(vehicle);
                    }
                    // The locator screen is looked up when the runnable runs on the UI thread, and
                    // skipped if absent. Success is reported before that refresh happens.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VehicleLocatorActivity activity = VehicleLocatorActivity.instance;
                            if (activity != null) {
                                activity.refreshVehicle(Boolean.FALSE);
                            }
                        }
                    });
                    successfulResult = true;
                    break;

                // Logout clears the session flag, stops the timer, drops the PIN and biometric
                // setting, then wipes all stored values and the station cache.
                case "PIN_OFF":
                    // Stop timer
                    fordCordovaActivity.setBLoggedIn(false);
                    timer.stopTimer();
                    // Clear PIN
                    pinModel.clearPin();
                    pinModel.disableTouchId();

                    this.store.clear();
                    StationCache.getInstance().clearAll();
                    successfulResult = true;
                    break;

                case "PIN_ON":
                    fordCordovaActivity.setBLoggedIn(true);
                    Handler handler = fordCordovaActivity.getAppTimerHandler();
                    // Starts the shared timer with the facade's handler; PIN_TIMER_EXTEND later
                    // restarts this same timer instance.
                    timer.startTimer(10, handler);
                    successfulResult = true;
                    break;

                case "PIN_CLEAR":
                    PinManager.getInstance().clearPin();
                    successfulResult = true;
                    break;

                case "PIN_BIOMETRIC_ENABLE":
                    PinManager.getInstance().enableTouchId();
                    successfulResult = true;
                    break;

                case "PIN_BIOMETRIC_DISABLE":
                    PinManager.getInstance().disableTouchId();
                    successfulResult = true;
                    break;

                case "PIN_TIMER_EXTEND":
                    timer.restartTimer();
                    successfulResult = true;
                    break;

                // Uses the same key=value parsing as the vehicle status branch.
                case "PIN_AUTHORIZE":
                    parameterMap = new HashMap<String, String>();
                    for (String s : parameterString.split("&")) {
                        String[] temp = s.split("=", 2);
                        parameterMap.put(temp[0], temp[1]);
                    }

                    if(parameterMap.get("data") != null) {
                        // authToken, persistent, emailAddress and unitsOfMeasure are read with
                        // getString. If any is missing, JSONException leaves execute after earlier
                        // setters have already written to the store and before any callback.
                        // mobileNumber falls back to an empty string.
                        parameterObject = new JSONObject((String) parameterMap.get("data"));
                        token = parameterObject.getString("authToken");
                        store.setToken(token);

                        token = parameterObject.optString("mobileNumber");
                        store.setMobileNumber(token);
                        token = parameterObject.getString("persistent");
                        // persistent must parse as an integer: "1" turns persistent login on and
                        // any other number turns it off.
                        store.setIsPersistentLogin(Integer.parseInt(token) == 1);

                        // pendingauthorization defaults to -1 when absent. The two access flags
                        // default to 0, and only the value 1 counts as granted.
                        int intToken = parameterObject.optInt("pendingauthorization", -1);
                        store.setPendingAuth(intToken);

                        intToken = parameterObject.optInt("HASGPSACCESS", 0);
                        store.setHasGPSAccess(intToken == 1);

                        intToken = parameterObject.optInt("HASREMOTECONTROLACCESS", 0);
                        store.setHasRemoteCommandsAccess(intToken == 1);

                        token = parameterObject.getString("emailAddress");
                        store.setEmailAddress(token);

                        token = parameterObject.getString("unitsOfMeasure");
                        store.setUnitsOfMeasure(token);
                    }

                    if(parameterMap.get("remote_address") != null) {
                        store.setRemoteAddress((String)parameterMap.get("remote_address"));
                    }

                    if(parameterMap.get("locale") != null) {
                        store.setLocale((String)parameterMap.get("locale"));

                        // The locale is stored first, then the app resources are localised from
                        // the same value.
                        CommonUtils.getLocalizedResources((String)parameterMap.get("locale"), this.fordCordovaActivity.mContext.getResources());
                    }

                    if(parameterMap.get("is_europe") != null) {
                        String isEuropeStr = (String)parameterMap.get("is_europe");
                        // Only the exact lowercase "true" sets the flag; "TRUE" or "1" clear it.
                        store.setIsEurope(isEuropeStr.equals("true"));
                    }

                    if(parameterMap.get("google_analytics_id") != null) {
                        store.setGoogleAnalyticsId((String)parameterMap.get("google_analytics_id"));
                    }

                    if(parameterMap.get("guest_mode") != null) {
                        // Guest mode is on only for the string "1".
                        store.setGuestMode(((String)parameterMap.get("guest_mode")).equals("1"));
                    }

                    successfulResult = true;
                    break;

                default:
                    break;
            }

            // Every recognised event sets successfulResult, so the error path is reached only
            // through the default branch.
            if (successfulResult) {
                callbackContext.success();
            } else {
                callbackContext.error("Invalid native command");
            }
            // Returns true even after the error callback, because the action name itself was
            // handled.
            return true;
        }
        return false;
    }
}
