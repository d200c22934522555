/*
 * Drives the DataTransferPlugin's transferDataToNative action through TestApp and checks the
 * native state each command leaves behind. That state covers the login flag and idle timer, stored
 * account and vehicle settings, biometric and PIN flags, and the error statuses for bad input.
 * Each test starts a fresh TestApp and sends a two-element JSON array of a command name and a
 * parameter string. It then reads the results back through Storage, PinManager, AppTimer,
 * AppFacade and NotificationManager2. Several tests depend on earlier commands in the same test,
 * such as storing a PIN or opening the locator before the command under test.
 */
package com.melbevan.mfm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import app.core.AppFacade;
import app.core.security.NotificationManager2;
import app.core.security.PinManager;

import com.melbevan.cs.util.AppTimer;
import com.melbevan.cs.util.Storage;
import com.melbevan.mfm.R;
import com.melbevan.mfm.TestApp;
import com.melbevan.mfm.activities.PinCheckActivity;
import com.melbevan.mfm.activities.VehicleLocatorActivity;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DataTransferPluginTest {
    /**
     * PluginResult.getStatus returns an int, so statuses are compared by enum ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    /**
     * Both strings are spliced into the JSON array without escaping, so they must not contain
     * double quotes; the payloads here quote their values with single quotes.
     */
    private static PluginResult send(TestApp t, String command, String parameters) {
        return t.exec("DataTransferPlugin", "transferDataToNative", "[\"" + command + "\",\"" + parameters + "\"]");
    }

    @Test
    public void logInStartsTheIdleTimerLogOutEndsTheSession() throws Exception {
        TestApp t = new TestApp().start();
        assertEquals(OK, send(t, "log_in", "").getStatus());
        assertTrue(AppFacade.bLoggedIn && AppTimer.getInstance().isStarted());
        assertEquals(10, AppTimer.getInstance().interval);

        // A PIN, biometrics, a token and a pending notification are set up first, so the
        // assertions after log_out show each of them being cleared rather than never set.
        t.storePin("2468");
        send(t, "enable_biometrics", "");
        send(t, "account_settings", "data={authToken:'T1',persistent:'1',emailAddress:'a@b.c',unitsOfMeasure:'UNIT_MET'}");
        t.exec("inAppNotifications", "addNotification", "[\"Locking\",\"\",\"{type:'COMMAND_PROGRESS'}\"]");
        assertEquals(OK, send(t, "log_out", "").getStatus());

        // log_out clears the login flag and stops the idle timer. It also removes the PIN, turns
        // the TOUCH_ID secret back to "false", drops the stored token and empties the
        // notifications.
        assertFalse(AppFacade.bLoggedIn || AppTimer.getInstance().isStarted());
        assertFalse(PinManager.getInstance().hasPin());
        assertEquals("false", t.secret("TOUCH_ID"));
        assertNull(new Storage(t.app).getToken());
        assertTrue(NotificationManager2.getInstance().notifications.isEmpty());
    }

    @Test
    public void accountSettingsAreStored() throws Exception {
        TestApp t = new TestApp().start();
        // The parameter string is query-string style: a data object followed by &-separated keys.
        // HASGPSACCESS:1 and guest_mode=1 are read back as true booleans.
        assertEquals(OK, send(t, "account_settings", "data={authToken:'T1',mobileNumber:'555',persistent:'1',"
                + "HASGPSACCESS:1,emailAddress:'a@b.c',unitsOfMeasure:'UNIT_IMP'}&remote_address=http://127.0.0.1:9"
                + "&locale=en_US&is_europe=true&google_analytics_id=UA-9&guest_mode=1").getStatus());

        Storage store = new Storage(t.app);
        assertEquals("T1", store.getToken());
        assertEquals("555", store.getMobileNumber());
        assertTrue(store.isPersistentLogin() && store.getHasGPSAccess() && store.getIsEurope() && store.getGuestMode());
        // Keys that were not sent read back as defaults: remote command access is false and
        // pending auth is -1.
        assertFalse(store.getHasRemoteCommandsAccess());
        assertEquals(-1, store.getPendingAuth());
        assertEquals("a@b.c", store.getEmailAddress());
        assertEquals("UNIT_IMP", store.getUnitsOfMeasure());
        assertEquals("http://127.0.0.1:9", store.getRemoteAddress());
        assertEquals("en_US", store.getLocale());
        assertEquals("UA-9", store.getGoogleAnalyticsId());
    }

    @Test
    public void vehicleStatusIsStoredAndAnOpenLocatorRefreshes() throws Exception {
        TestApp t = new TestApp().start();
        // The status is stored before the locator opens, and the locator shows 40% from it.
        send(t, "vehicle_status", "data={vin:'V1',BATTERYDISPLAYTYPE:'BEV',stateOfCharge:'40'}");
        t.exec("nativepagehandler", "openNativePage", "[\"vehicle_locator\"]");
        VehicleLocatorActivity locator = t.next(VehicleLocatorActivity.class);
        assertEquals("40%", ((TextView) locator.findViewById(R.id.chargePercentage)).getText().toString());

        // A second status sent while the locator is open updates its displayed percentage and the
        // stored active vehicle JSON; a locale key placed ahead of data is accepted.
        assertEquals(OK, send(t, "vehicle_status", "locale=en_US&data={vin:'V1',BATTERYDISPLAYTYPE:'BEV',stateOfCharge:'85'}").getStatus());
        assertEquals("85%", ((TextView) locator.findViewById(R.id.chargePercentage)).getText().toString());
        assertEquals("85", new JSONObject(new Storage(t.app).getActiveVehicleJson()).getString("stateOfCharge"));
    }

    @Test
    public void biometricsPinOffAndTimerExtend() throws Exception {
        TestApp t = new TestApp().start();
        // enable_biometrics and disable_biometrics toggle the TOUCH_ID secret between "true" and
        // "false".
        assertEquals(OK, send(t, "enable_biometrics", "").getStatus());
        assertEquals("true", t.secret("TOUCH_ID"));
        assertEquals(OK, send(t, "disable_biometrics", "").getStatus());
        assertEquals("false", t.secret("TOUCH_ID"));

        t.storePin("2468");
        send(t, "log_in", "");
        // Nine minutes after log_in, PIN_TIMER_EXTEND restarts the countdown. Nine more minutes
        // start nothing, and only the tenth minute after the extend opens PinCheckActivity,
        // consistent with the interval of 10 asserted in the first test.
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertEquals(OK, send(t, "PIN_TIMER_EXTEND", "").getStatus());
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertNull(shadowOf(t.app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        t.next(PinCheckActivity.class);

        assertEquals(OK, send(t, "PINOFF", "").getStatus());
        // Dropping the PinManager singleton and initializing it again from the app makes hasPin
        // reflect what PINOFF left in storage, not in-memory state.
        PinManager.instance = null;
        PinManager.getInstance().initialize(t.app);
        assertFalse(PinManager.getInstance().hasPin());
    }

    @Test
    public void unknownCommandMissingFieldAndUnknownActionAnswerErrors() {
        TestApp t = new TestApp().start();
        // An unknown command name answers ERROR with the JSON-quoted message "Invalid native
        // command".
        PluginResult unknown = send(t, "reboot", "");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals("\"Invalid native command\"", unknown.getMessage());
        // account_settings without authToken answers JSON_EXCEPTION and stores no token.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(),
                send(t, "account_settings", "data={persistent:'1'}").getStatus());
        assertNull(new Storage(t.app).getToken());
        // Any action name other than transferDataToNative, here transferData, answers
        // INVALID_ACTION, and the log_in inside it does not run.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(),
                t.exec("DataTransferPlugin", "transferData", "[\"log_in\",\"\"]").getStatus());
        assertFalse(AppFacade.bLoggedIn);
    }
}
