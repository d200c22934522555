/*
 * Robolectric tests of the native passcode screens: setting a passcode twice, the success and
 * fingerprint opt-in screens, and checking the passcode on return. Each test builds a TestApp and
 * drives it through exec() plugin calls like those the web page makes. It then walks the
 * activities that start with next(), enter() and click(). Results are read back from shared
 * preferences, the TestApp's secret store, the last script sent to the page, and the PinManager
 * and AppTimer singletons.
 */
package com.melbevan.mfm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.TextView;

import app.core.AppFacade;
import app.core.security.PinManager;

import com.accenture.cordova.concealer.PrefsRetriever;
import com.melbevan.cs.util.AppTimer;
import com.melbevan.mfm.R;
import com.melbevan.mfm.TestApp;
import com.melbevan.stubs.AndroidKeyStoreProvider;
import com.melbevan.stubs.VehicleServer;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PinScreensTest {
    /**
     * The whole script the page must receive after the lockout and after Sign Out, compared
     * character for character.
     */
    private static final String LOGOUT = "javascript:require('models/pinModel').stopTimer();"
            + "require('UXInterface').showLoading();require('app/router').logout();require('UXInterface').hideLoading();";

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void biometrics(TestApp t, boolean available) {
        // Robolectric's biometric manager shadow decides whether the app sees usable biometric
        // hardware. Tests set it before the screen that consults it is shown.
        ShadowBiometricManager biometrics = Shadow.extract(t.app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(available);
    }

    private static String storedPin() {
        // Clearing the singleton forces a new PinManager that reads the passcode back from
        // storage. The result therefore proves what was persisted rather than what sits in memory.
        // The mismatch test expects null when nothing was stored.
        PinManager.instance = null;
        PinManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        return PinManager.getInstance().getPin();
    }

    @Test
    public void setPinTwiceStoresItEncryptedThenOffersTheFingerprint() throws Exception {
        TestApp t = new TestApp().start();
        biometrics(t, true);

        // getStatus() returns an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), t.exec("nativepagehandler", "openNativePage", "[\"PINPAGE\"]").getStatus());
        PinActivity pin = t.next(PinActivity.class);
        assertEquals("Enter your passcode", text(pin, R.id.pinInstructions));
        // Four digits complete an entry: the first moves the screen to the confirm step, and a
        // second matching entry finishes it.
        t.enter(pin, "1357");
        assertEquals("Re-enter your passcode", text(pin, R.id.pinInstructions));
        t.enter(pin, "1357");

        String stored = t.app.getSharedPreferences(PrefsRetriever.PREFS_NAME, 0).getString("PIN", "");
        // The raw preference must be present but must not hold the digits in plain form, while
        // storedPin() still decodes it back to 1357.
        assertFalse(stored, stored.isEmpty() || stored.contains("1357"));
        assertEquals("1357", storedPin());
        PinSuccessActivity success = t.next(PinSuccessActivity.class);
        // With biometrics available the success button reads Next and leads to the fingerprint
        // opt-in. Without them it reads Done, as in the fourth test.
        assertEquals("Next", text(success, R.id.doneButton));
        t.click(success, R.id.doneButton);
        BiometricSetActivity fingerprint = t.next(BiometricSetActivity.class);
        t.click(fingerprint, R.id.enableButton);

        // Enabling stores "true" under TOUCH_ID, closes both the opt-in and the passcode screen,
        // and reports the choice to the page in a script.
        assertEquals("true", t.secret("TOUCH_ID"));
        assertTrue(fingerprint.isFinishing() && pin.isFinishing());
        assertEquals("javascript:require('models/AccountModel').updateFingerprintPermissionChangeFromNative('true')", t.page());
    }

    @Test
    public void differentEntriesShowTheMismatchAndStartOver() throws Exception {
        TestApp t = new TestApp().start();
        t.exec("nativepagehandler", "openNativePage", "[\"PINPAGE\"]");
        PinActivity pin = t.next(PinActivity.class);
        t.enter(pin, "1357");
        // A different second entry, 1358 after 1357, resets to the first step with no circle
        // filled, stores nothing and starts no screen.
        t.enter(pin, "1358");

        assertEquals("The passcodes do not match. Please try again.", text(pin, R.id.pinError));
        assertEquals("Enter your passcode", text(pin, R.id.pinInstructions));
        assertFalse(pin.isConfirming || pin.circle1.filled);
        assertNull(storedPin());
        assertNull(shadowOf(t.app).getNextStartedActivity());
    }

    @Test
    public void aPinThatCannotBeEncryptedIsNotReportedAsSet() throws Exception {
        TestApp t = new TestApp().start();
        // a damaged key in the key store
        t.app.getSharedPreferences("crypto", 0).edit().putString("cipher_key", "AAAA").commit();
        t.exec("nativepagehandler", "openNativePage", "[\"PINPAGE\"]");
        PinActivity pin = t.next(PinActivity.class);
        t.enter(pin, "1357");
        t.enter(pin, "1357");

        // With encryption failing, no success screen starts, no passcode is recorded, and the
        // screen asks for the first entry again.
        assertNull(shadowOf(t.app).getNextStartedActivity());
        assertFalse(PinManager.getInstance().hasPin());
        assertEquals("Enter your passcode", text(pin, R.id.pinInstructions));
    }

    @Test
    public void withoutBiometricsDoneAndSkipReturnToThePage() throws Exception {
        TestApp t = new TestApp().start();
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"log_in\",\"\"]");
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        biometrics(t, false);
        // The success screen is built directly here rather than reached by entering a passcode,
        // with biometrics reported unavailable.
        PinSuccessActivity success = Robolectric.buildActivity(PinSuccessActivity.class).setup().get();
        assertEquals("Done", text(success, R.id.doneButton));
        t.click(success, R.id.doneButton);
        assertTrue(success.isFinishing());
        // Done restarts the idle timer, so its start time must lie within the last second.
        assertTrue(AppTimer.getInstance().startTime >= System.currentTimeMillis() - 1000);

        BiometricSetActivity fingerprint = Robolectric.buildActivity(BiometricSetActivity.class).setup().get();
        // The top text button skips the opt-in, storing "false" and reporting the same to the
        // page.
        t.click(fingerprint, R.id.topTextButton);
        assertEquals("false", t.secret("TOUCH_ID"));
        assertEquals("javascript:require('models/AccountModel').updateFingerprintPermissionChangeFromNative('false')", t.page());
    }

    @Test
    public void rightPinUnlocksAndRestartsTheIdleTimerWrongPinShowsTheError() throws Exception {
        TestApp t = new TestApp();
        // The passcode is stored before start(), which gives the check screen a value to compare
        // entries against.
        t.storePin("2468");
        t.start();
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"log_in\",\"\"]");
        PinCheckActivity check = t.next(PinCheckActivity.class);
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);

        t.enter(check, "1111");
        // A wrong entry shows the error and empties the circles, so the next try starts from the
        // first digit.
        assertEquals("Incorrect passcode", text(check, R.id.pinError));
        assertFalse(check.pinCircle1.filled);
        // now is captured before the correct entry. A timer start at or after it proves the unlock
        // restarted the idle timer.
        long now = System.currentTimeMillis();
        t.enter(check, "2468");

        assertTrue(check.isFinishing());
        // A successful unlock clears the static instance as well as finishing the screen.
        assertNull(PinCheckActivity.instance);
        assertTrue(AppTimer.getInstance().startTime >= now);
        assertTrue(AppTimer.getInstance().isStarted());
    }

    @Test
    public void sixthWrongTryShowsTheLockoutAndLogsOut() throws Exception {
        TestApp t = new TestApp();
        t.storePin("2468");
        t.start();
        PinCheckActivity check = t.next(PinCheckActivity.class);
        // Five wrong entries stay below the lockout, so no dialog exists yet; the sixth raises it.
        for (int i = 0; i < 5; i++) {
            t.enter(check, "1111");
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        t.enter(check, "1111");

        AlertDialog lockout = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Too many incorrect attempts. Please sign in again.", shadowOf(lockout).getMessage().toString());
        lockout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the lockout logs out: the page gets the logout script and the stored passcode
        // is deleted.
        t.settle();
        assertEquals(LOGOUT, t.page());
        assertNull(storedPin());
        assertTrue(check.isFinishing());
    }

    @Test
    public void signOutPostsTheLogoutToTheVehicleServer() throws Exception {
        // A local vehicle server receives the sign-out. The finally block stops it even when an
        // assertion fails.
        VehicleServer server = VehicleServer.start();
        try {
            String token = server.login(server.addAccount("driver@example.com", "secret"));
            TestApp t = new TestApp();
            t.storePin("2468");
            t.start();
            // The account settings carry the server's token and its address as remote_address, so
            // the sign-out is posted to this server.
            t.exec("DataTransferPlugin", "transferDataToNative", "[\"account_settings\",\"data={authToken:'" + token
                    + "',persistent:'0',emailAddress:'driver@example.com',unitsOfMeasure:'UNIT_MET'}&remote_address="
                    + server.address() + "\"]");
            PinCheckActivity check = t.next(PinCheckActivity.class);
            assertEquals("Sign Out", text(check, R.id.topTextButton));

            t.click(check, R.id.topTextButton);
            // Sign-out completes asynchronously, so the test waits for the check screen to finish
            // before reading the server's log.
            t.await("logout", () -> check.isFinishing());

            // The logout request carries the same token the login returned.
            assertEquals(token, server.logouts().get(0));
            assertEquals(LOGOUT, t.page());
            assertNull(storedPin());
        } finally {
            server.stop();
        }
    }

    @Test
    public void fingerprintUnlocksWhenEnabledAndAvailable() throws Exception {
        AndroidKeyStoreProvider.install();
        TestApp t = new TestApp().start();
        biometrics(t, true);
        t.storePin("2468");
        // Fingerprint unlock needs both the user's setting, sent here as enable_biometrics, and
        // available hardware, set above.
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"enable_biometrics\",\"\"]");
        // The CHECK_PIN command opens the check screen, which here shows the fingerprint button
        // and starts a prompt.
        t.exec("nativepagehandler", "handleNativeCommand", "[\"CHECK_PIN\",{}]");
        PinCheckActivity check = t.next(PinCheckActivity.class);
        assertEquals(View.VISIBLE, check.fingerprintButton.getVisibility());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Robolectric completes the current prompt successfully. Once the looper settles, the
        // check screen has finished.
        t.settle();
        assertTrue(check.isFinishing());
        assertFalse(PinManager.getInstance().pinSet);
    }

    @Test
    public void noFingerprintPromptWhenTurnedOffOrUnavailable() throws Exception {
        AndroidKeyStoreProvider.install();
        // Two cases: first the setting is off with hardware available, then the setting is on with
        // hardware unavailable. Each lacks one of the two conditions, so neither shows the button
        // or a prompt.
        for (boolean enabled : new boolean[] {false, true}) {
            TestApp t = new TestApp().start();
            biometrics(t, !enabled);
            t.storePin("2468");
            t.exec("DataTransferPlugin", "transferDataToNative", "[\"" + (enabled ? "enable" : "disable") + "_biometrics\",\"\"]");
            t.exec("nativepagehandler", "handleNativeCommand", "[\"CHECK_PIN\",{}]");
            PinCheckActivity check = t.next(PinCheckActivity.class);
            assertEquals(View.INVISIBLE, check.fingerprintButton.getVisibility());
            assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        }
    }
}
