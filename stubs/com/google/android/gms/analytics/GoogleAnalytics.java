// Stand-in for Google Analytics for Android's com.google.android.gms.analytics.GoogleAnalytics (not served
// here): one per application; makes the Trackers, which keep the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics current;

    private final Context app;

    private GoogleAnalytics(Context app) {
        this.app = app;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (current == null || current.app != app) {
            current = new GoogleAnalytics(app);
        }
        return current;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** In seconds. Nothing is dispatched: each Tracker keeps its hits at once. */
    public void setLocalDispatchPeriod(int seconds) {
    }
}
