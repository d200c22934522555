/*
 * Answers the web layer's "isLowPower" query with the string "true" or "false", not a boolean, in
 * an OK result. Power saving counts as on if either of two system settings reads "1" or the
 * platform PowerManager reports power save mode; any other action returns false.
 */
package com.melbevan.mfm.plugins;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

import app.core.AppFacade;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class PowerSaver extends CordovaPlugin {

    public final String TAG = "PowerSaverPlugin";
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        if("isLowPower".equals(action)){
            PowerManager manager = (PowerManager) AppFacade.getInstance().getSystemService(Context.POWER_SERVICE);
            // Settings.System.getString gives null for a setting that is not present, so each
            // value is null-checked before it is compared.
            String psmEnabled = Settings.System.getString(AppFacade.getInstance().getContentResolver(), "psm_switch");
            String userPsmEnabled = Settings.System.getString(AppFacade.getInstance().getContentResolver(), "user_powersaver_enable");

            // The checks are joined with OR, so one match is enough: "1" in the first setting
            // alone gives "true" even if the platform flag is off.
            if((psmEnabled != null && psmEnabled.equals("1"))
                    || (userPsmEnabled != null && userPsmEnabled.equals("1"))
                    || manager.isPowerSaveMode()){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "true"));
            }else {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "false"));
            }
            return true;
        }
        return false;
    }
}
