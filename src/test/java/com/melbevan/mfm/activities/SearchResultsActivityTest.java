/*
 * Robolectric tests of the place search results list. Each test logs in, reports the car's status
 * and searches Dearborn from the station finder, then reads the adapter's rows. Every row carries
 * its annotations in an extras Bundle: distance to the car, colour and closest charge station.
 * row() reads that Bundle, and text() checks the rendered row view. The tests cover sorting,
 * colouring against the car's range, paging through the more-results footer, filtering by a new
 * query and an empty result.
 */
package com.melbevan.mfm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.ChargeStation;

import com.melbevan.mfm.POIResultListView;
import com.melbevan.mfm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {
    private MapScreens s;

    @After
    public void tearDown() {
        s.stop();
    }

    /** A car with a 25 km (or, in the US, 15.5 mi) range searches Dearborn from the station finder. */
    private SearchResultsActivity search(String car) throws Exception {
        // Swapping the quoted '120' for '25' shrinks the range so the 25 places span all three
        // colours. If the car text lacks that exact token, the range stays as it was.
        car = car.replace("'120'", "'25'");
        s = new MapScreens(car);
        s.login("UNIT_MET", false);
        s.vehicleStatus(car);
        return s.search(s.finder(), "Dearborn");
    }

    private static Bundle row(POIResultListView list, int i) {
        return list.adapter.getItem(i).getExtras();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void annotatesColoursSortsAndPagesThePlaces() throws Exception {
        SearchResultsActivity results = search(MapScreens.CAR);
        POIResultListView list = results.resultListView;

        // The first page holds 20 rows, with the more-results button as the only footer.
        assertEquals(20, list.adapter.getCount());
        assertEquals(1, list.getFooterViewsCount());
        Bundle first = row(list, 0);
        assertEquals("Cafe 1", list.adapter.getItem(0).getFeatureName());
        assertEquals("Near", ((ChargeStation) first.getParcelable("closestChargeStation")).name);
        View view = list.adapter.getView(0, null, list);
        assertEquals("1.22 km", text(view, R.id.distanceText));
        // Row 0 is Cafe 1 at 1.22 km, with the Near station at 0.69 km: the same figures the
        // details screen shows.
        assertTrue(text(view, R.id.chargeStationText).endsWith(": 0.69 km"));
        // Each row must be strictly farther from the car than the one before, so two equal
        // distances would fail this check.
        for (int i = 1; i < 20; i++) {
            assertTrue(row(list, i - 1).getFloat("distanceToCar") < row(list, i).getFloat("distanceToCar"));
        }
        // Green up to 10 km short of the range, then yellow, red past it.
        assertEquals(Color.GREEN, row(list, 11).getInt("poiColor"));
        // With a 25 km range, green ends at 15 km. Row 11 is the last green row, and row 12, the
        // first yellow one, records no closest charge station.
        assertEquals(Color.YELLOW, row(list, 12).getInt("poiColor"));
        assertNull(row(list, 12).getParcelable("closestChargeStation"));

        list.moreResultsButton.performClick();
        // The second page appends the remaining 5 rows, 25 in all, and the footer is removed since
        // nothing more is left to load.
        assertEquals(25, list.adapter.getCount());
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(Color.RED, row(list, 20).getInt("poiColor"));

        results.searchView.setQuery("Cafe 3", true);
        // The new query runs asynchronously, so the test waits until only the Cafe 3 row remains.
        MapScreens.waitFor(() -> list.adapter.getCount() == 1);
        assertEquals("Cafe 3", list.adapter.getItem(0).getFeatureName());

        list.performItemClick(null, 0, 0);
        POIDetailsActivity place = s.open(POIDetailsActivity.class);
        // Clicking the filtered row opens details for that place, not for the first row of the
        // earlier search.
        assertEquals("Cafe 3", place.address.getFeatureName());
    }

    @Test
    public void milesFooterRowAndNothingFound() throws Exception {
        // In the US the range (15.5 mi) and the distances are in miles.
        SearchResultsActivity results = search(MapScreens.CAR.replace("{vin", "{country:'W_COUNTRY_US',vin"));
        POIResultListView list = results.resultListView;
        // 1.22 km divided by about 1.609 km per mile gives 0.758, shown as 0.76 mi.
        assertEquals("0.76 mi", text(list.adapter.getView(0, null, list), R.id.distanceText));
        assertEquals(Color.GREEN, row(list, 6).getInt("poiColor"));
        // In miles, green ends at row 6 and yellow runs through row 19 on the first page; row 20,
        // on the second page, is red.
        assertEquals(Color.YELLOW, row(list, 7).getInt("poiColor"));
        assertEquals(Color.YELLOW, row(list, 19).getInt("poiColor"));

        // The "more" row itself opens no place.
        list.performItemClick(null, 20, 0);
        assertNull(shadowOf(s.app).getNextStartedActivity());
        list.moreResultsButton.performClick();
        assertEquals(Color.RED, row(list, 20).getInt("poiColor"));

        results.searchView.setQuery("Nowhere", true);
        // A query with no matches shows the no-results panel and hides the list entirely.
        MapScreens.waitFor(() -> results.noResultsContainer.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }
}
