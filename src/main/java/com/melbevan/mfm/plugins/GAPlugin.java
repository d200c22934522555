/*
 * Sends Google Analytics hits for the web layer through one Tracker held in a field.
 * "initializeGA" creates that tracker and sets the dispatch period. Page and event tracking do
 * nothing until then, yet still report success.
 */
package com.melbevan.mfm.plugins;

import app.core.AppFacade;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GAPlugin extends CordovaPlugin {

    public final String TAG = GAPlugin.class.getSimpleName();
    public Tracker tracker;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("initializeGA".equals(action)) {
            String trackingID = args.getString(0);
            String interval = args.getString(1);
            // The interval arrives as a string and must parse as an integer; otherwise
            // NumberFormatException leaves execute before the callback.
            int dispatchPeriod = Integer.parseInt(interval);

            if (trackingID != null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(AppFacade.getInstance().getApplicationContext());
                tracker = analytics.newTracker(trackingID);
                analytics.setLocalDispatchPeriod(dispatchPeriod);

                // Sends an app start event that opens a new session as soon as the tracker exists.
                tracker.send((new HitBuilders.EventBuilder())
                        .setCategory("mfm3.app_start")
                        .setAction("app start")
                        .setNewSession()
                        .build());
            }
            callbackContext.success();
            return true;
        } else if  ("trackPage".equals(action)) {
            String pageName = args.getString(0);
            if (tracker != null) {
                // The screen name stays set on the tracker, so it also applies to hits sent after
                // this one.
                tracker.setScreenName(pageName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            callbackContext.success();
            return true;
        } else if ("trackEvent".equals(action)) {
            String eventCategory = args.getString(0);
            String eventAction = args.getString(1);
            String eventLabel = args.getString(2);
            // The fourth argument must be readable as a long, or JSONException is thrown before
            // anything is sent.
            long value = args.getLong(3);

            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(eventCategory)
                        .setAction(eventAction)
                        .setLabel(eventLabel)
                        .setValue(value)
                        .build());
            }
            callbackContext.success();
            return true;
        } else {
            return false;
        }
    }
}
