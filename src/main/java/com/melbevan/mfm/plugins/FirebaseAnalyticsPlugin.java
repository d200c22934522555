/*
 * Forwards analytics calls from the web layer to the FirebaseAnalyticsUtil singleton, which is
 * fetched on the first execute call and kept in a field. It handles initialisation, page tracking,
 * event tracking and a confirmation dialog that deliberately crashes the app. Any other action
 * returns false.
 */
package com.melbevan.mfm.plugins;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melbevan.cs.network.FirebaseAnalyticsUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class FirebaseAnalyticsPlugin extends CordovaPlugin {

    public FirebaseAnalyticsUtil firebaseAnalytics = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (this.firebaseAnalytics == null) {
            this.firebaseAnalytics = FirebaseAnalyticsUtil.getInstance();
        }
        if ("initializeFirebaseAnalytics".equals(action)) {
            // Initialises with the application context rather than the activity.
            this.firebaseAnalytics.init(this.cordova.getActivity().getApplicationContext());
            callbackContext.success();
            return true;
        } else if ("trackPage".equals(action)) {
            final String pageName = args.getString(0);
            // Page tracking runs on the UI thread, and the success callback is sent from there
            // after the page has been tracked.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FirebaseAnalyticsPlugin.this.firebaseAnalytics.trackPage(FirebaseAnalyticsPlugin.this.cordova.getActivity(), pageName, null);
                    callbackContext.success();
                }
            });
            return true;
        } else if ("trackEvent".equals(action)) {
            String category = args.getString(0);
            String eventAction = args.getString(1);
            String label = args.getString(2);
            long value = args.getLong(3);
            // The four arguments go into one bundle under fixed keys and are logged as a single
            // "mfm_event" event; the fourth must be readable as a long.
            Bundle params = new Bundle();
            params.putString("category", category);
            params.putString("action", eventAction);
            params.putString("label", label);
            params.putLong("value", value);
            this.firebaseAnalytics.trackEvent("mfm_event", params);
            callbackContext.success();
            return true;
        } else if ("triggerCrash".equals(action)) {
            // Choosing yes throws a RuntimeException from the click handler, which ends the app.
            // No result is sent to the callback for this action.
            new AlertDialog.Builder(this.cordova.getActivity())
                .setTitle("Test crash")
                .setMessage("Are you sure you want to test crashing the app?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        throw new RuntimeException("Test crash");
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
            return true;
        } else {
            return false;
        }
    }
}
