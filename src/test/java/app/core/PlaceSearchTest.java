/*
 * Tests PlaceSearch against a local PlaceSearchServer stub that holds two Austin places and one
 * Dallas place, with PlaceSearch.host pointed at the stub. A query goes through
 * SearchQueryListener.onQueryTextSubmit exactly as the search box submits it. The search then runs
 * in the background and publishes its list to the Controller's onAddressesFound, which appends to
 * found. answer() turns the main looper until one list arrives, and the stub's request log lets
 * tests check the query parameters that were sent.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.os.Looper;

import app.core.ui.MapDataListener;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melbevan.cs.constants.Constants;
import com.melbevan.stubs.PlaceSearchServer;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {
    /**
     * Started fresh before each test and stopped after it, so each test begins with an empty
     * request log.
     */
    private PlaceSearchServer server;
    private final Controller controller = new Controller();

    /** A map screen at the given position, collecting what the search publishes. */
    static class Controller implements MapDataListener {
        /**
         * The position used as the search origin; one test sets it to null to show that a search
         * needs a position.
         */
        LatLng here = new LatLng(30.2672, -97.7431);
        /**
         * One entry per publication, so a search that published twice would fail the size check in
         * answer().
         */
        final ArrayList<ArrayList<Address>> found = new ArrayList<>();

        public void onAddressesFound(ArrayList<Address> addresses) { found.add(addresses); }
        public void showLoading() { }
        public LatLng getCurrentLatLng() { return here; }
        public LatLngBounds getVisibleBounds() {
            return new LatLngBounds(new LatLng(30.1, -97.9), new LatLng(30.4, -97.6));
        }
    }

    @Before
    public void setUp() throws Exception {
        server = PlaceSearchServer.start();
        server.addPlace("Joe's Cafe", "100 Congress Ave", "Austin", "TX", "US", "78701", 30.2650, -97.7440);
        server.addPlace("Bean Bar", "200 Lamar Blvd", "Austin", "TX", "US", "78703", 30.2800, -97.7600);
        server.addPlace("Lone Cafe", "5 Elm St", "Dallas", "TX", "US", "75201", 32.7800, -96.8000);
        // Must be set before any PlaceSearch runs, or requests would go to the default host
        // instead of the stub.
        PlaceSearch.host = server.address();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Submits the query as the search box does and waits for the one answer. */
    private ArrayList<Address> search(String query) throws InterruptedException {
        PlaceSearch search = new PlaceSearch();
        boolean handled = new SearchQueryListener(search, controller).onQueryTextSubmit(query);
        // The listener returns false for a submitted query, and every test relies on that value.
        assertFalse(handled);
        return answer();
    }

    private ArrayList<Address> answer() throws InterruptedException {
        // Polls at most 500 times, idling the main looper and then sleeping 10 ms, which gives the
        // background request about five seconds to publish before the check fails.
        for (int i = 0; i < 500 && controller.found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, controller.found.size());
        // Removing the list empties found again, so the next search in the same test starts from
        // zero.
        return controller.found.remove(0);
    }

    @Test
    public void exactAddressGivesOneAddress() throws Exception {
        ArrayList<Address> found = search("100 Congress Ave, Austin");
        assertEquals(1, found.size());
        assertEquals("100 Congress Ave", found.get(0).getAddressLine(0));
        assertEquals(30.2650, found.get(0).getLatitude(), 1e-9);
        assertEquals(-97.7440, found.get(0).getLongitude(), 1e-9);
        // The single request must carry the API key from Constants.
        assertTrue(server.requests().get(0).contains("key=" + Constants.MAPQUEST_API_KEY));
        assertEquals(1, server.requests().size());
    }

    @Test
    public void nameOrCityGivesRadiusSearchPlaces() throws Exception {
        ArrayList<Address> city = search("Austin");
        // Both Austin places are returned and Dallas is not, with Joe's Cafe ahead of Bean Bar.
        assertEquals(2, city.size());
        assertEquals("Joe's Cafe", city.get(0).getFeatureName());
        assertEquals("200 Lamar Blvd", city.get(1).getAddressLine(0));

        // A name before the city narrows the city's places; a name alone is matched anywhere near.
        assertEquals("Joe's Cafe", search("Joe's Cafe, Austin").get(0).getFeatureName());
        ArrayList<Address> name = search("bean");
        assertEquals(1, name.size());
        assertEquals("Bean Bar", name.get(0).getFeatureName());
        // The name-only search is centred on Controller.here, as the last request's origin
        // parameter shows.
        assertTrue(server.requests().get(server.requests().size() - 1).contains("origin=30.2672,-97.7431"));
    }

    @Test
    public void streetOfOnlyBracketedTextStillSearches() throws Exception {
        PlaceSearch search = new PlaceSearch();
        // The listener is built and then dropped; answer() still reads controller.found, so this
        // test depends on the constructor linking the search to the controller.
        new SearchQueryListener(search, controller);
        // With no query submitted, the bounds and position are copied onto the search by hand
        // before the result is delivered.
        search.northeast = controller.getVisibleBounds().northeast;
        search.southwest = controller.getVisibleBounds().southwest;
        search.here = controller.here;
        // onPostExecute gets a geocode result directly, skipping the network step, with a street
        // made only of bracketed text; the search must still continue and find Joe's Cafe.
        search.new AddressSearchTask("Joe's Cafe").onPostExecute(new JSONObject("{results:[{locations:[{street:'[Loop 1]',"
                + "adminArea5:'Austin',adminArea3:'TX',adminArea1:'US',geocodeQuality:'STREET'}]}]}"));
        ArrayList<Address> found = answer();
        assertEquals(1, found.size());
        assertEquals("Joe's Cafe", found.get(0).getFeatureName());
    }

    @Test
    public void nothingFoundGivesEmptyList() throws Exception {
        assertTrue(search("Nowhere Town").isEmpty());
        // Dallas is geocoded but lies outside the radius around the current position.
        assertTrue(search("Lone Cafe, Dallas").isEmpty());
    }

    @Test
    public void unreachableServiceOrNoPositionGivesNoPlaces() throws Exception {
        server.stop();
        // When the service is unreachable, the search still publishes an empty list.
        assertTrue(search("Austin").isEmpty());

        controller.here = null;
        assertFalse(new SearchQueryListener(new PlaceSearch(), controller).onQueryTextSubmit("Austin"));
        shadowOf(Looper.getMainLooper()).idle();
        // With no position the submit is still not handled, and after the looper idles nothing at
        // all has been published.
        assertTrue(controller.found.isEmpty());
    }
}
