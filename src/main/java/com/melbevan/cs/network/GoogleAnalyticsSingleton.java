/*
 * Builds one Google Analytics tracker and reuses it, then sends timing and screen-view hits
 * through it unless Storage reports the user as being in Europe. The tracker id comes from the
 * first source that yields one: a non-empty id saved in Storage, then the mode named in the
 * bundled www/js/utils.js looked up in www/appinfo.json, and finally PROD_ID. Because the tracker
 * is cached in a static field after the first call, later changes to Storage or to the assets have
 * no effect until the process restarts.
 */
package com.melbevan.cs.network;

import android.content.Context;
import android.content.res.AssetManager;

import com.melbevan.cs.util.Storage;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To track Google Analytics information.
 */
public class GoogleAnalyticsSingleton {
    public static String TAG = GoogleAnalyticsSingleton.class.getName();

    /**
     * Holds the tracker shared by every send method; it is set by the first
     * getGoogleAnalyticsTracker call and never cleared.
     */
    public static Tracker usableTracker;

    /**
     * Fallback tracker id, used when no MODE line exists, when the mode has no entry in
     * appinfo.json, or when reading or parsing throws.
     */
    public static String PROD_ID = "UA-00000000-0";

    /**
     * One custom dimension for a screen view: mId is the dimension index and mInfo is the value
     * sent under it.
     */
    public static class DimensionData {
        public final int mId;
        public final String mInfo;

        public DimensionData(int id, String info) {
            mId = id;
            mInfo = info;
        }
    }

    /**
     * Returns the cached tracker if there is one; otherwise it picks an id in priority order and
     * caches the new tracker through the assignment inside each return, so each path that builds a
     * tracker also stores it.
     */
    public static Tracker getGoogleAnalyticsTracker(Context context) {
        Storage storage = new Storage(context);


        if (usableTracker != null) {
            return usableTracker;
        }else {
            // An id saved in Storage wins over anything in the assets.
            if (!storage.getGoogleAnalyticsId().equals("")) {
                return usableTracker = GoogleAnalytics.getInstance(context).newTracker(storage.getGoogleAnalyticsId());
            } else {

                String iTmpMode = null;

                AssetManager assetManager = context.getAssets();

                InputStream istr;

                try {
                    istr = assetManager.open("www/js/utils.js");
                    BufferedReader in = new BufferedReader(new InputStreamReader(istr));

                    String line;

                    // Read through the file to get the MODE and set the GOOGLE_ANALYTICS_ID
                    do {
                        line = in.readLine();
                        if (line == null){
                            break;
                        }
                    } while (!line.matches("^var MODE.*"));

                    if (line == null) {
                        in.close();
                        return usableTracker = GoogleAnalytics.getInstance(context).newTracker(PROD_ID);
                    }

                    // Takes the text from the first single quote to the last one inclusive, and
                    // the next line strips the quotes. For example, "var MODE = 'dev';" becomes
                    // "'dev'" and then "dev".
                    iTmpMode = line.substring(line.indexOf("'"), line.lastIndexOf("'") + 1);
                    iTmpMode = iTmpMode.replaceAll("'", "");

                    // Close the browser input stream
                    in.close();

                    // Open the InputStream from the files location
                    istr = assetManager.open("www/appinfo.json");
                    in = new BufferedReader(new InputStreamReader(istr));

                    // Create a StringBuilder to hold the contents of the file
                    StringBuilder lJSONString = new StringBuilder();

                    // Read in the file in line by line in order to get all of the text
                    while ((line = in.readLine()) != null) {
                        lJSONString.append(line);
                    }

                    // Close the input stream
                    istr.close();

                    JSONObject lAppInfoJSON = new JSONObject(lJSONString.toString());
                    // Expects a "modes" object keyed by mode name, each entry holding a
                    // GOOGLE_ANALYTICS_ID string; a missing key throws JSONException and falls
                    // through to PROD_ID.
                    JSONObject lAppInfoModes = lAppInfoJSON.getJSONObject("modes");

                    if (lAppInfoModes.has(iTmpMode) == true) {
                        return usableTracker = GoogleAnalytics.getInstance(context).newTracker(lAppInfoModes.getJSONObject(iTmpMode).getString("GOOGLE_ANALYTICS_ID"));
                    }
                } catch (IOException e) {
                    // Read and parse failures are only logged, and control then reaches the
                    // PROD_ID fallback below.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return usableTracker = GoogleAnalytics.getInstance(context).newTracker(PROD_ID);
            }
        }
    }

    /**
     * Sends one timing hit with the given category, duration value, variable and label; when
     * Storage reports Europe it returns before a tracker is even created.
     */
    public static void sendTiming (String category, long timing, String variable, String label, Context context) {
        if(new Storage(context).getIsEurope()) return;

        Tracker googleAnalyticsTracker = getGoogleAnalyticsTracker(context);

        googleAnalyticsTracker.send(new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setValue(timing)
                .setVariable(variable)
                .setLabel(label)
                .build());
    }
    /**
     * Sets the screen name on the shared tracker and then sends a screen view carrying each
     * supplied custom dimension; with no dimensions it sends a plain screen view.
     */
    public static void sendView(String viewName, Context context, DimensionData... dimensionData) {
        if(new Storage(context).getIsEurope()) return;

        Tracker googleAnalyticsTracker = getGoogleAnalyticsTracker(context);

        // The screen name is stored on the tracker itself, so hits sent later through the same
        // tracker also carry it until another view replaces it.
        googleAnalyticsTracker.setScreenName(viewName);

        HitBuilders.HitBuilder<?> b = new HitBuilders.ScreenViewBuilder();

        if (dimensionData.length > 0) {
            for (DimensionData dd : dimensionData) {
                b.setCustomDimension(dd.mId, dd.mInfo);
            }
        }

        googleAnalyticsTracker.send(b.build());
    }
}
