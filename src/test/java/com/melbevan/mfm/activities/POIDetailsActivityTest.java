/*
 * Robolectric tests of the place details screen, reached by searching Dearborn from the station
 * finder and tapping the first result. The place() helper drives the MapScreens fixture through
 * the maps app, the login, the car's status and the search, then returns the opened details
 * screen. sendToSync() and waitForToast() drive the send dialog and wait for its outcome. The
 * fixture is kept in a field so tearDown can stop it after each test.
 */
package com.melbevan.mfm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import com.melbevan.cs.util.Storage;

import com.melbevan.mfm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class POIDetailsActivityTest {
    /**
     * Fixture shared by place(), the helpers and the test bodies: it holds the app, the stub
     * server and the account. Each place() call creates a new one, and tearDown stops it.
     */
    private MapScreens s;

    @After
    public void tearDown() {
        s.stop();
    }

    /** Cafe 1, the first place found in Dearborn, opened from the results. */
    private POIDetailsActivity place() throws Exception {
        s = new MapScreens(MapScreens.CAR);
        // This number is set before the login. The first test shows it is the number a sync sends
        // when none is typed.
        s.account.mobileNumber = "5551234567";
        s.mapsApp();
        s.login("UNIT_MET", false);
        s.vehicleStatus(MapScreens.CAR);
        // Clicking position 0 opens the first row. Rows are sorted by distance to the car, so this
        // is Cafe 1.
        s.search(s.finder(), "Dearborn").resultListView.performItemClick(null, 0, 0);
        return s.open(POIDetailsActivity.class);
    }

    /** Opens "send to SYNC", enters the number (as typed) unless null, and sends. */
    private void sendToSync(POIDetailsActivity place, String number) {
        place.sendToSyncButton.performClick();
        // The dialog fragment is attached only after the main looper runs, so without this idle
        // the lookup by tag would find nothing.
        MapScreens.idle();
        DialogFragment dialog = (DialogFragment) place.getFragmentManager().findFragmentByTag("send_to_sync");
        // A null number leaves the field untouched, and the first test shows the account's number
        // is then sent.
        if (number != null) {
            ((EditText) dialog.getDialog().findViewById(R.id.etSyncNum)).setText(number);
        }
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void waitForToast(int text) throws Exception {
        final String expected = s.app.getString(text);
        // Polls until the latest toast shows the resolved text, so an earlier toast with other
        // text does not satisfy the wait.
        MapScreens.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsThePlaceItsStationTheRouteAndSendsItToSync() throws Exception {
        POIDetailsActivity place = place();

        assertEquals("Cafe 1", place.poiTitleText.getText().toString());
        assertEquals("1 Michigan Ave", place.poiStreetText.getText().toString());
        // The distance is green here, as in the result list for a place well inside the car's
        // range.
        assertEquals("1.22 km", place.poiDistanceText.getText().toString());
        assertEquals(Color.GREEN, place.poiDistanceText.getCurrentTextColor());
        assertEquals("Near", place.chargeNameText.getText().toString());
        assertEquals("1 Near Rd", place.chargeStreetText.getText().toString());
        assertEquals("0.69 km", place.chargeDistanceText.getText().toString());
        assertEquals("Cafe 1", place.map.markers.get(0).getTitle());

        assertTrue(place.showRouteButton.isEnabled());
        place.showRouteButton.performClick();
        // The navigation URI carries the place's coordinates to six decimal places.
        assertEquals("google.navigation:q=42.326200,-83.210500", shadowOf(s.app).getNextStartedActivity().getDataString());

        sendToSync(place, null);
        waitForToast(R.string.ANTXTRIP33);
        assertEquals("5551234567", s.server.syncs().get(0).getString("syncNumber"));
        assertEquals("Cafe 1", s.server.syncs().get(0).getString("destName"));

        // Tapping the closest station closes the details and opens the station finder centred on
        // that station, whose map then loads two station markers.
        place.chargeStationContainer.performClick();
        assertTrue(place.isFinishing());
        final StationFinderActivity finder = s.open(StationFinderActivity.class);
        assertEquals("Near", finder.focusStation.name);
        assertEquals(42.32, finder.map.getCameraPosition().target.latitude, 1e-9);
        MapScreens.waitFor(() -> finder.stationMarkers.size() == 2);
    }

    @Test
    public void sendToSyncRefusalsAndFailures() throws Exception {
        POIDetailsActivity place = place();

        // A six-digit number is refused with a toast. Neither this refusal nor the server failure
        // below records a sync, as checked after both.
        sendToSync(place, "555123");
        waitForToast(R.string.AN_REG_003);
        // Failure code 7000 on the send call shows a different toast from the refusal above.
        s.server.failWith("webSendToSyncPS", "7000");
        sendToSync(place, null);
        waitForToast(R.string.ANTXTRIP31);
        assertTrue(s.server.syncs().isEmpty());

        Storage storage = new Storage(s.app);
        // Pointing the stored server address at port 1 on the loopback address makes the request
        // fail to connect, so the network error dialog appears instead of a toast.
        storage.setRemoteAddress("http://127.0.0.1:1");
        sendToSync(place, null);
        MapScreens.waitFor(() -> place.getFragmentManager().findFragmentByTag("network_error") != null);

        // The server refuses the user (6000): logged out of the page, the map screens closed.
        storage.setRemoteAddress(s.server.address());
        // The address was switched back just above, so this request reaches the stub server and
        // gets code 6000 rather than a network error.
        s.server.failWith("webSendToSyncPS", "6000");
        sendToSync(place, null);
        MapScreens.waitFor(() -> s.lastScript().contains("require('app/router').logout()"));
        // Besides the page script, the logout is posted to the server exactly once.
        assertEquals(1, s.server.logouts().size());
        assertTrue(place.isFinishing());
    }
}
