/*
 * Exercises the inAppNotifications plugin and the NotificationPopup banner it drives: adding,
 * updating, timing out and removing notifications. It also covers holding banners back while
 * PinCheckActivity is in front and refusing a keyed notification once it has been dismissed.
 * Helpers add a notification and return its id, report whether the popup window is showing, and
 * read a text field of a visible banner. State lives in the NotificationManager2,
 * NotificationPopup and SettingsCache singletons, which the tests read directly after each plugin
 * call.
 */
package com.melbevan.mfm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.core.security.NotificationManager2;
import app.core.strings.NotificationPopup;
import app.notification.model.SettingsCache;

import com.melbevan.application.FordApplication;
import com.melbevan.mfm.R;
import com.melbevan.mfm.TestApp;
import com.melbevan.mfm.activities.PinCheckActivity;
import com.melbevan.mfm.activities.VehicleLocatorActivity;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InAppNotificationsTest {
    /**
     * The arguments are the title, an empty second string and a single-quoted payload. The result
     * must be OK with keepCallback set, and its value is the notification id, or "" when the add
     * is refused, as the last test shows.
     */
    private static String add(TestApp t, String title, String payload) {
        PluginResult result = t.exec("inAppNotifications", "addNotification", "[\"" + title + "\",\"\",\"" + payload + "\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(result.getKeepCallback());
        return (String) result.getValue();
    }

    private static boolean shown() {
        return NotificationPopup.getInstance().popupWindow.isShowing();
    }

    /**
     * Fails unless the banner at index is visible, then returns the text of the view with the
     * given id inside it.
     */
    private static String banner(int index, int id) {
        View banner = NotificationPopup.getInstance().notificationViews.get(index);
        assertEquals(View.VISIBLE, banner.getVisibility());
        return ((TextView) banner.findViewById(id)).getText().toString();
    }

    @Test
    public void bannerOverANativeScreenIsUpdatedAndRemoved() throws Exception {
        TestApp t = new TestApp().start();
        String id = add(t, "Unlocking", "{type:'COMMAND_PROGRESS',vin:'V1',progress:50}");
        // A COMMAND_PROGRESS payload with a vin marks that vin true in SettingsCache, and a later
        // COMMAND_SUCCESS for the same vin sets it false.
        assertTrue(SettingsCache.getInstance().data.getBoolean("V1"));
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"vehicle_status\",\"data={vin:'V1',BATTERYDISPLAYTYPE:'BEV'}\"]");
        t.exec("nativepagehandler", "openNativePage", "[\"vehicle_locator\"]");
        VehicleLocatorActivity locator = t.next(VehicleLocatorActivity.class);

        // The banner stays up over the native locator, which becomes the application's current
        // activity.
        assertEquals(locator, ((FordApplication) t.app).currentActivity);
        assertTrue(shown());
        assertEquals("Unlocking", banner(0, R.id.notificationMessage));
        // a command in progress for this vehicle: no polling from the locator
        assertFalse(locator.refreshButton.isEnabled());

        assertEquals(PluginResult.Status.OK.ordinal(), t.exec("inAppNotifications", "updateNotification",
                "[\"" + id + "\",\"Unlocked\",\"\",\"{type:'COMMAND_SUCCESS',vin:'V1'}\"]").getStatus());
        assertEquals("Unlocked", banner(0, R.id.notificationMessage));
        assertFalse(SettingsCache.getInstance().data.getBoolean("V1"));

        // Removing the only notification by its id hides the popup and empties the manager.
        t.exec("inAppNotifications", "removeNotification", "[\"" + id + "\"]");
        assertFalse(shown());
        assertTrue(NotificationManager2.getInstance().notifications.isEmpty());
    }

    @Test
    public void timeoutRemovesTheBanner() {
        TestApp t = new TestApp().start();
        add(t, "Locked", "{type:'COMMAND_SUCCESS',timeout:5000}");
        // With timeout 5000 the banner is still up at 4900 ms and gone at 5000 ms, and the
        // notification is removed along with it.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertTrue(shown());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(shown());
        assertTrue(NotificationManager2.getInstance().notifications.isEmpty());

        // an update with no vin still changes the banner and sets its timeout
        String id = add(t, "Locking", "{type:'COMMAND_PROGRESS'}");
        t.exec("inAppNotifications", "updateNotification", "[\"" + id + "\",\"Locked\",\"\",\"{type:'COMMAND_SUCCESS',timeout:5000}\"]");
        assertEquals("Locked", banner(0, R.id.notificationMessage));
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertFalse(shown());
    }

    @Test
    public void noBannerOverThePinCheckItComesAfterTheUnlock() throws Exception {
        TestApp t = new TestApp();
        // The PIN is stored before start, so pausing the app brings up PinCheckActivity, and the
        // notification is added while that screen is in front.
        t.storePin("2468");
        t.start();
        t.controller.pause();
        PinCheckActivity check = t.next(PinCheckActivity.class);
        add(t, "Tyre pressure low", "{type:'VEHICLE_WARNING'}");
        // A notification added over the PIN check is held rather than shown. After the correct PIN
        // is entered and the app resumes and settles, the banner appears.
        assertFalse(shown());

        t.enter(check, "2468");
        t.controller.resume();
        t.settle();
        assertTrue(shown());
        assertEquals("Tyre pressure low", banner(0, R.id.notificationMessage));
    }

    @Test
    public void aDismissedKeyedNotificationIsNotShownAgain() {
        TestApp t = new TestApp().start();
        String id = add(t, "Recall notice", "{type:'VEHICLE_ALERT',id:7}");
        // Adding the same keyed payload (id 7) again returns the same notification id and keeps a
        // single entry.
        assertEquals(id, add(t, "Recall notice", "{type:'VEHICLE_ALERT',id:7}"));
        assertEquals(1, NotificationManager2.getInstance().notifications.size());
        assertEquals("View More", banner(0, R.id.notificationButton));
        assertEquals("Dismiss", banner(0, R.id.notificationLink));

        // Clicking the Dismiss link removes the banner. After that, id 7 is refused with an empty
        // id while id 8 is accepted, and the count is back to 1.
        NotificationPopup.getInstance().notificationViews.get(0).findViewById(R.id.notificationLink).performClick();
        t.settle();
        assertFalse(shown());
        assertEquals("", add(t, "Recall notice", "{type:'VEHICLE_ALERT',id:7}"));
        assertNotEquals("", add(t, "Recall notice", "{type:'VEHICLE_ALERT',id:8}"));
        assertEquals(1, NotificationManager2.getInstance().notifications.size());
    }
}
