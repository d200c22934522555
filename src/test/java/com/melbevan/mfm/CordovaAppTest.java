/*
 * Starts the app through TestApp the way a launch would. The first test checks that the launcher
 * activity loads the bundled index page and that its plugins answer; the second checks that a
 * stored PIN sends the start to PinCheckActivity first.
 */
package com.melbevan.mfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.melbevan.application.FordApplication;
import com.melbevan.mfm.activities.PinCheckActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
    @Test
    public void launchesThroughFordApplicationRegistersThePluginsAndLoadsTheLaunchPage() {
        TestApp t = new TestApp().start();

        // The application's currentActivity must be the shell itself.
        assertEquals(t.shell, ((FordApplication) t.app).currentActivity);
        assertEquals("file:///android_asset/www/index.html", t.page());
        // init() adds six plugins, config.xml CryptoPlugin (Dynatrace: DynatraceTest); each is built and answers
        for (String service : new String[] {"inAppNotifications", "GAPlugin", "FirebaseAnalyticsPlugin",
                "powersaver", "nativepagehandler", "DataTransferPlugin", "CryptoPlugin"}) {
            // The status is compared as an ordinal, and the service name is the assertion message
            // so a failure names the plugin.
            assertEquals(service, PluginResult.Status.INVALID_ACTION.ordinal(), t.exec(service, "none", "[]").getStatus());
        }
        // With no stored PIN, no further screen is started.
        assertNull(shadowOf(t.app).getNextStartedActivity());
    }

    @Test
    public void withAStoredPinTheStartAsksForItFirst() throws Exception {
        TestApp t = new TestApp();
        // Stored before start so the launch finds a PIN, as if it had been set in an earlier run.
        t.storePin("2468");
        t.start();

        PinCheckActivity check = t.next(PinCheckActivity.class);
        assertEquals("Enter your passcode to unlock", ((TextView) check.findViewById(R.id.pinInstructions)).getText().toString());
        assertEquals(check, ((FordApplication) t.app).currentActivity);
    }
}
