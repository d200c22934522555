/*
 * Covers the two actions of the nativepagehandler plugin. openNativePage starts a native screen by
 * name, and handleNativeCommand runs a named command with a single-quoted JSON-like data object.
 * Helpers send either action and pop the next activity started from the application. Another
 * helper prepares the vehicle locator by sending account settings with GPS access and a vehicle
 * status with coordinates before opening it. The assertions read back started intents, AppFacade
 * flags, locator widgets, notification state, the latest alert dialog and the last script loaded
 * into the page through TestApp.
 */
package com.melbevan.mfm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import app.core.AppFacade;
import app.core.security.NotificationManager2;
import app.core.strings.NotificationPopup;
import app.notification.model.NotificationItem;

import com.google.android.gms.maps.model.LatLng;
import com.melbevan.mfm.R;
import com.melbevan.mfm.TestApp;
import com.melbevan.mfm.activities.PinCheckActivity;
import com.melbevan.mfm.activities.StationFinderActivity;
import com.melbevan.mfm.activities.VehicleLocatorActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativePageHandlerPluginTest {
    /**
     * These are int ordinals because getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private static PluginResult open(TestApp t, String view) {
        return t.exec("nativepagehandler", "openNativePage", "[\"" + view + "\"]");
    }

    private static PluginResult command(TestApp t, String command, String data) {
        // data is spliced in after the command name without quotes, so it must itself be a valid
        // array element such as {}.
        return t.exec("nativepagehandler", "handleNativeCommand", "[\"" + command + "\"," + data + "]");
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call sees a later start, or
     * null when there is none.
     */
    private static Intent started(TestApp t) {
        return shadowOf(t.app).getNextStartedActivity();
    }

    private static VehicleLocatorActivity locator(TestApp t) {
        // The account settings grant GPS access and the status carries a latitude and longitude,
        // giving the locator a vehicle position to place its marker at.
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"account_settings\",\"data={authToken:'T',persistent:'0',"
                + "HASGPSACCESS:1,emailAddress:'a@b.c',unitsOfMeasure:'UNIT_MET'}\"]");
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"vehicle_status\",\"data={vin:'V1',"
                + "vehiclenickname:'My Car',BATTERYDISPLAYTYPE:'BEV',stateOfCharge:'40',LATITUDE:'42.3',LONGITUDE:'-83.2'}\"]");
        assertEquals(OK, open(t, "vehicle_locator").getStatus());
        assertTrue(AppFacade.isVehicleLocatorActive);
        return t.next(VehicleLocatorActivity.class);
    }

    @Test
    public void openNativePageStartsTheNamedScreen() throws Exception {
        TestApp t = new TestApp().start();
        locator(t);
        // Opening stationFinder starts StationFinderActivity and sets AppFacade.bNative.
        assertEquals(OK, open(t, "stationFinder").getStatus());
        assertEquals(StationFinderActivity.class.getName(), started(t).getComponent().getClassName());
        assertTrue(AppFacade.bNative);
        t.storePin("2468");
        // PINPAGE is opened after a PIN is stored, and it leads to PinCheckActivity.
        assertEquals(OK, open(t, "PINPAGE").getStatus());
        t.next(PinCheckActivity.class);

        // An unknown view name answers ERROR with the JSON-quoted "No Native view found to load"
        // and starts nothing.
        PluginResult unknown = open(t, "garage");
        assertEquals(ERROR, unknown.getStatus());
        assertEquals("\"No Native view found to load\"", unknown.getMessage());
        assertNull(started(t));
    }

    @Test
    public void anOpenLocatorIsBroughtForwardAndEuropeHasNoNativeMap() {
        TestApp t = new TestApp().start();
        locator(t);
        // A second open while the locator is active starts it again with only
        // FLAG_ACTIVITY_REORDER_TO_FRONT set, bringing the existing screen forward.
        open(t, "vehicle_locator");
        Intent again = started(t);
        assertEquals(VehicleLocatorActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, again.getFlags());

        // After is_europe=true, stationFinder still answers OK but starts no activity.
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"account_settings\",\"is_europe=true\"]");
        assertEquals(OK, open(t, "stationFinder").getStatus());
        assertNull(started(t));
    }

    @Test
    public void backgroundActivityAndCheckPin() {
        TestApp t = new TestApp().start();
        // background starts the home-screen intent, ACTION_MAIN with CATEGORY_HOME.
        assertEquals(OK, command(t, "background", "{}").getStatus());
        Intent home = started(t);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // bNative is set by hand so that the ACTIVITY command's clearing of it can be seen.
        AppFacade.bNative = true;
        assertEquals(OK, command(t, "ACTIVITY", "{}").getStatus());
        assertFalse(AppFacade.bNative);
        // with only the command's name
        assertEquals(OK, t.exec("nativepagehandler", "handleNativeCommand", "[\"background\"]").getStatus());
        assertEquals(Intent.ACTION_MAIN, started(t).getAction());
        // CHECK_PIN opens PinCheckActivity.
        assertEquals(OK, command(t, "CHECK_PIN", "{}").getStatus());
        t.next(PinCheckActivity.class);
    }

    @Test
    public void refreshAndCommandCompleteReenableTheLocator() {
        TestApp t = new TestApp().start();
        VehicleLocatorActivity locator = locator(t);
        // The camera is moved away from the vehicle first, so the later check that it targets the
        // marker shows that the refresh re-centred it.
        locator.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(1, 1), 3));
        // Tapping refresh disables both refresh and directions and asks the page, through
        // JavaScript, to send an update-vehicle command.
        t.click(locator, R.id.bRefresh);
        assertFalse(locator.refreshButton.isEnabled() || locator.directionsButton.isEnabled());
        assertEquals("javascript:require('models/updateModel').sendUpdateVehicleCommand('')", t.page());

        // refresh_vehicle_locator re-enables both buttons, hides the progress view and centres the
        // map on the vehicle marker.
        assertEquals(OK, command(t, "refresh_vehicle_locator", "{}").getStatus());
        assertTrue(locator.refreshButton.isEnabled() && locator.directionsButton.isEnabled());
        assertEquals(View.GONE, locator.progressView.getVisibility());
        assertEquals(locator.vehicleMarker.getPosition(), locator.map.getCameraPosition().target);

        t.click(locator, R.id.bRefresh);
        // After another tap, command_complete on its own re-enables the refresh button.
        assertEquals(OK, command(t, "command_complete", "{}").getStatus());
        assertTrue(locator.refreshButton.isEnabled());
    }

    @Test
    public void repositionMovesTheBannersAndHideAllRemovesThem() {
        TestApp t = new TestApp().start();
        t.exec("inAppNotifications", "addNotification", "[\"Unlocking\",\"\",\"{type:'COMMAND_PROGRESS'}\"]");
        NotificationPopup popup = NotificationPopup.getInstance();
        assertTrue(popup.popupWindow.isShowing());
        // This is the popup root's window y offset in pixels before repositioning.
        int y = ((WindowManager.LayoutParams) popup.anchorView.getRootView().getLayoutParams()).y;

        // reposition_notifications stores notifOffset on every notification payload and moves the
        // popup down by that many dp converted to pixels and truncated; at density 1.5, 40 dp adds
        // 60 px.
        assertEquals(OK, command(t, "reposition_notifications", "{notifOffset:40}").getStatus());
        for (NotificationItem item : NotificationManager2.getInstance().notifications.values()) {
            assertEquals(40, item.payload.notifOffset.intValue());
        }
        assertTrue(popup.hasNotifications && popup.popupWindow.isShowing());
        float density = t.app.getResources().getDisplayMetrics().density;
        assertEquals(y + (int) (40 * density),
                ((WindowManager.LayoutParams) popup.anchorView.getRootView().getLayoutParams()).y);

        // HIDE_ALL_NOTIFICATIONS empties the manager and hides the popup.
        assertEquals(OK, command(t, "HIDE_ALL_NOTIFICATIONS", "{}").getStatus());
        assertTrue(NotificationManager2.getInstance().notifications.isEmpty());
        assertFalse(popup.popupWindow.isShowing());
    }

    @Test
    public void pushDialogOverANativeScreenLeadsToTheActivityPage() {
        TestApp t = new TestApp().start();
        VehicleLocatorActivity locator = locator(t);
        // The dialog shows the message and the title, and the negativeButton text appears on the
        // neutral button.
        assertEquals(OK, command(t, "push_dialog", "{message:'Charging complete',title:'My Car',"
                + "positiveButton:'View',negativeButton:'Close',msgCode:'5'}").getStatus());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Charging complete", shadowOf(dialog).getMessage().toString());
        assertEquals("My Car", shadowOf(dialog).getTitle().toString());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Clicking the negative button dismisses the dialog, finishes the locator and sends the
        // page to the activity route with a refresh.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        t.settle();
        assertFalse(dialog.isShowing());
        assertTrue(locator.isFinishing());
        assertEquals("javascript:require('app/router').forceGoToWithAVDRefresh('activity')", t.page());
    }

    @Test
    public void nativeMapOpensGoogleMapsWithTheRoute() {
        TestApp t = new TestApp().start();
        t.exec("DataTransferPlugin", "transferDataToNative", "[\"vehicle_status\",\"data={vin:'V1',vehiclenickname:'My Car'}\"]");
        // The expected intent is a Google Maps URL with driving mode, the destination as daddr,
        // the source as saddr and the vehicle nickname in q, limited to the maps package. The
        // ResolveInfo registers a handler so that the package manager can resolve this intent.
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?&mode=driving"
                + "&daddr=42.3,-83.0&saddr=42.1,-83.1&q=(My+Car)")).setPackage("com.google.android.apps.maps");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.google.android.apps.maps";
        app.activityInfo.name = "MapsActivity";
        shadowOf(t.app.getPackageManager()).addResolveInfoForIntent(maps, app);

        // destination and source are two-element latitude, longitude string arrays. filterEquals
        // compares the started intent's action, data, package, component and categories with the
        // expected intent.
        assertEquals(OK, command(t, "NATIVE_MAP",
                "{transportationMode:'driving',destination:['42.3','-83.0'],source:['42.1','-83.1']}").getStatus());
        assertTrue(maps.filterEquals(started(t)));
    }

    @Test
    public void unknownCommandAndMissingFieldsAnswerErrors() {
        TestApp t = new TestApp().start();
        // An unknown command answers ERROR with "Invalid native command".
        PluginResult unknown = command(t, "reboot", "{}");
        assertEquals(ERROR, unknown.getStatus());
        assertEquals("\"Invalid native command\"", unknown.getMessage());
        // push_dialog with only a message answers JSON_EXCEPTION, and no dialog is shown.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), command(t, "push_dialog", "{message:'x'}").getStatus());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // An action other than the two handled ones answers INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), t.exec("nativepagehandler", "close", "[]").getStatus());
    }
}
