package com.melbevan.mfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import app.cache.StationCache;
import app.core.AppFacade;
import app.core.security.NotificationManager2;
import app.core.security.PinManager;
import app.core.strings.NotificationPopup;
import app.notification.model.SettingsCache;

import com.accenture.cordova.concealer.PrefsRetriever;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.melbevan.cs.util.AppTimer;
import com.melbevan.mfm.activities.POIDetailsActivity;
import com.melbevan.mfm.activities.PinActivity;
import com.melbevan.mfm.activities.PinCheckActivity;
import com.melbevan.mfm.activities.SearchResultsActivity;
import com.melbevan.mfm.activities.StationDetailsActivity;
import com.melbevan.mfm.activities.StationFinderActivity;
import com.melbevan.mfm.activities.VehicleLocatorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: a fresh process (the app's static state as a new process has it), the app started as
 * Android starts it (FordApplication, then the launcher CordovaApp), and the page's plugin calls.
 */
public class TestApp {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<CordovaApp> controller;
    public CordovaApp shell;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int calls;

    public TestApp() {
        AppFacade.instance = null;
        AppFacade.sWebView = null;
        AppFacade.bNative = false;
        AppFacade.bLoggedIn = false;
        AppFacade.isVehicleLocatorActive = false;
        AppFacade.passcodeTimer = -1;
        AppFacade.pinCheckable = true;
        PinManager.instance = null;
        if (AppTimer.timerInstance != null) {
            AppTimer.timerInstance.stopTimer();
        }
        AppTimer.timerInstance = null;
        NotificationManager2.instance = null;
        StationCache.instance = null;
        SettingsCache.instance = null;
        PinActivity.instance = null;
        PinCheckActivity.instance = null;
        VehicleLocatorActivity.instance = null;
        VehicleLocatorActivity.visible = false;
        StationFinderActivity.instance = null;
        StationFinderActivity.isVisible = false;
        StationDetailsActivity.instance = null;
        StationDetailsActivity.resumed = false;
        SearchResultsActivity.instance = null;
        SearchResultsActivity.resumed = false;
        POIDetailsActivity.instance = null;
        POIDetailsActivity.isResumed = false;
        NotificationPopup popup = NotificationPopup.getInstance();
        popup.autoShow = true;
        popup.forceReposition = false;
        popup.popupRootView = null;
        // granted already, so the start asks the system for nothing
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    public TestApp start() {
        controller = Robolectric.buildActivity(CordovaApp.class).setup();
        shell = controller.get();
        settle();
        return this;
    }

    /** The page's cordova.exec(service, action, args). */
    public PluginResult exec(String service, String action, String args) {
        PluginResult result = shell.appView.getPluginManager().exec(service, action, args, "cb" + ++calls).getResult();
        settle();
        return result;
    }

    /** The screen the app asked for last, created and resumed. */
    public <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        settle();
        return screen.get();
    }

    /** Runs what is posted; a screen that finished is closed as Android closes it. */
    public void settle() {
        idle();
        for (ActivityController<?> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                screen.pause().stop().destroy();
            }
        }
        idle();
    }

    /** The last URL or script given to the web view. */
    public String page() {
        return shadowOf((WebView) AppFacade.sWebView).getLastLoadedUrl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (real time, for work on other threads) until the condition holds. */
    public void await(String what, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) fail("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            settle();
        }
    }

    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Taps the digits on a PIN keypad. */
    public void enter(Activity screen, String digits) {
        for (char c : digits.toCharArray()) {
            click(screen, c == '0' ? R.id.button0 : R.id.button1 + c - '1');
        }
    }

    /** A PIN stored as PinActivity stores it (a PIN set in an earlier run). */
    public void storePin(String pin) throws Exception {
        byte[] encrypted = crypto().encrypt(pin.getBytes(), new Entity("PIN"));
        app.getSharedPreferences(PrefsRetriever.PREFS_NAME, 0).edit()
                .putString("PIN", Base64.encodeToString(encrypted, 0)).commit();
    }

    /** A stored encrypted flag (TOUCH_ID, TOUCH_ID_AVAILABLE) as text, or null. */
    public String secret(String key) throws Exception {
        byte[] stored = new PrefsRetriever(app).get(key);
        return stored.length == 0 ? null : new String(crypto().decrypt(stored, new Entity(key)));
    }

    private Crypto crypto() {
        return new Crypto(new SharedPrefsBackedKeyChain(app), new SystemNativeCryptoLibrary());
    }

}
