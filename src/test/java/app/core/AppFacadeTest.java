/*
 * Robolectric tests of the session rules that follow login: the idle timer, return from the
 * background, and logout from native code. loggedIn starts a TestApp, optionally stores a PIN,
 * then sends the page's account_settings and log_in messages through DataTransferPlugin. minutes
 * then advances the main looper's clock so timers fire without real waiting. Each test checks the
 * outcome in one of three ways: the next started activity, the script last loaded into the page
 * (compared with LOGOUT), or whether the AppTimer singleton is still running.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.core.security.PinManager;

import com.melbevan.cs.util.AppTimer;
import com.melbevan.mfm.TestApp;
import com.melbevan.mfm.activities.PinCheckActivity;
import com.melbevan.mfm.activities.VehicleLocatorActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppFacadeTest {
    /**
     * The exact script the page is expected to receive on logout; the tests compare the whole
     * string, so any change in the native side's script must be made here too.
     */
    private static final String LOGOUT = "javascript:require('models/pinModel').stopTimer();"
            + "require('UXInterface').showLoading();require('app/router').logout();require('UXInterface').hideLoading();";

    /**
     * Runs every main-looper task due within m simulated minutes, which is how the idle and
     * background timers get to fire.
     */
    private static void minutes(long m) {
        ShadowLooper.idleMainLooper(m, TimeUnit.MINUTES);
    }

    /**
     * A null pin leaves storage without a PIN, which selects the logout path instead of the PIN
     * screen; persistent goes into the settings as "0" or "1".
     */
    private static TestApp loggedIn(String pin, String persistent) throws Exception {
        TestApp t = new TestApp().start();
        if (pin != null) {
            t.storePin(pin);
        }
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"account_settings\",\"data={authToken:'T1',persistent:'"
                + persistent + "',emailAddress:'a@b.c',unitsOfMeasure:'UNIT_MET'}\"]");
        // log_in is sent after account_settings so the session starts with the token and
        // persistent flag already in place.
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"log_in\",\"\"]");
        return t;
    }

    @Test
    public void idleTimerExpiryAsksForThePin() throws Exception {
        TestApp t = loggedIn("2468", "0");
        // Nine idle minutes start nothing and the tenth brings up the PIN check, so the idle limit
        // lies after nine minutes and at most ten.
        minutes(9);
        assertNull(shadowOf(t.app).getNextStartedActivity());
        minutes(1);
        t.next(PinCheckActivity.class);
    }

    @Test
    public void idleTimerExpiryWithoutAPinLogsOutUnlessTheLoginIsPersistent() throws Exception {
        TestApp t = loggedIn(null, "0");
        minutes(10);
        assertEquals(LOGOUT, t.page());
        // The timer must be stopped after logout; a running timer would fire again on a session
        // that no longer exists.
        assertFalse(AppTimer.getInstance().isStarted());

        // A second app on the same JVM; the persistent flag "1" must keep the session through the
        // same ten idle minutes.
        t = loggedIn(null, "1");
        minutes(10);
        assertNotEquals(LOGOUT, t.page());
        assertNull(shadowOf(t.app).getNextStartedActivity());
    }

    @Test
    public void returnAfterTenMinutesInTheBackgroundAsksForThePin() throws Exception {
        TestApp t = loggedIn("2468", "0");
        // pause().stop() then restart().resume() plays the activity going into the background and
        // coming back; settle lets the resume work run before the checks.
        t.controller.pause().stop();
        minutes(10);
        t.controller.restart().resume();
        t.settle();
        t.next(PinCheckActivity.class);
        // After the PIN screen opens, the idle timer is running again.
        assertTrue(AppTimer.getInstance().isStarted());
    }

    @Test
    public void longAbsenceWithoutAPinLogsOutUnlessPersistentShortOneKeepsTheSession() throws Exception {
        TestApp t = loggedIn(null, "0");
        t.controller.pause().stop();
        minutes(11);
        t.controller.restart().resume();
        t.settle();
        assertEquals(LOGOUT, t.page());

        t = loggedIn(null, "1");
        t.controller.pause().stop();
        minutes(11);
        t.controller.restart().resume();
        t.settle();
        assertNotEquals(LOGOUT, t.page());

        // Nine minutes away with a PIN stays under the limit, so no PIN screen starts.
        t = loggedIn("2468", "0");
        t.controller.pause().stop();
        minutes(9);
        t.controller.restart().resume();
        t.settle();
        assertNull(shadowOf(t.app).getNextStartedActivity());
    }

    @Test
    public void logOutFromNativeClearsThePinAndFingerprintClosesTheScreensAndTellsThePage() throws Exception {
        TestApp t = loggedIn("2468", "0");
        // Biometrics are switched on first so the test can see logout turn them off through the
        // stored TOUCH_ID value.
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"enable_biometrics\",\"\"]");
        t.exec("DataTransferPlugin", "transferDataToNative",
                "[\"vehicle_status\",\"data={vin:'V1',BATTERYDISPLAYTYPE:'BEV',stateOfCharge:'40'}\"]");
        // Two native screens are opened, the locator and the PIN check, so the test can show that
        // logout finishes both of them.
        t.exec("nativepagehandler", "openNativePage", "[\"vehicle_locator\"]");
        VehicleLocatorActivity locator = t.next(VehicleLocatorActivity.class);
        t.exec("nativepagehandler", "handleNativeCommand", "[\"CHECK_PIN\",{}]");
        PinCheckActivity check = t.next(PinCheckActivity.class);

        // Called on AppFacade directly, not through the page, to test logout that starts on the
        // native side.
        AppFacade.logUserOutNow();
        t.settle();

        assertTrue(locator.isFinishing() && check.isFinishing());
        assertFalse(PinManager.getInstance().hasPin());
        assertEquals("false", t.secret("TOUCH_ID"));
        assertEquals(LOGOUT, t.page());
        assertFalse(AppTimer.getInstance().isStarted());
    }
}
