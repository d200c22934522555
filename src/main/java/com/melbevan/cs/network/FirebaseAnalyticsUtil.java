/*
 * Lazily created singleton that wraps Firebase Analytics for screen and event tracking. init must
 * run before tracking does anything, because trackPage and trackEvent silently drop calls while
 * the shared static FirebaseAnalytics reference is still null. The instance and the analytics
 * reference are both static, so every caller of getInstance shares one configuration.
 */
package com.melbevan.cs.network;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsUtil {

    public static FirebaseAnalyticsUtil instance;
    /**
     * Static rather than per instance, so init on any instance affects tracking through every
     * other instance; it stays null until init is called.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Also switches collection on explicitly, so events logged afterwards are recorded even if
     * collection was disabled before.
     */
    public void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Enables analytics collection
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    public void trackPage(Activity activity, String name, String screenClass) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setCurrentScreen(activity, name, screenClass);
        }
    }

    public void trackEvent(String event, Bundle bundle) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event, bundle);
        }
    }

    /**
     * Creates the instance on first use and returns the same object afterwards; there is no
     * locking, so the first call decides which object is kept.
     */
    public static FirebaseAnalyticsUtil getInstance() {
        if (instance == null) {
            instance = new FirebaseAnalyticsUtil();
        }
        return instance;
    }
}
