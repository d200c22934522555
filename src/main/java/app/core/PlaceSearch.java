/*
 * Turns typed search text into a list of places in two network steps, each an AsyncTask whose
 * doInBackground fetches JSON off the UI thread and whose onPostExecute handles it on the UI
 * thread. AddressSearchTask geocodes the text and builds a filter string of ILIKE clauses and
 * their values. Unless the geocoder returns an exact address or point, it then starts
 * AreaSearchTask with that filter, which queries the search service and converts each hit to an
 * Address. Both tasks read here, northeast, southwest and listener from the enclosing
 * StationFinder, so these must be set before a search starts; results, empty ones included, reach
 * the UI through listener.controller.onAddressesFound.
 */
package app.core;

import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;

import app.util.text.builder.HtmlTextFormatter;

import com.melbevan.cs.constants.Constants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlaceSearch extends StationFinder {
    /**
     * Scheme and host of the geocoding and search services; runs and tests point it at their own server.
     */
    public static String host = "http://www.mapquestapi.com";

    /**
     * Sends an empty list so the controller still gets a reply when a lookup fails or finds
     * nothing.
     */
    public void publishEmptyResults() {
        ArrayList<Address> empty = new ArrayList<Address>();
        this.listener.controller.onAddressesFound(empty);
    }

    /**
     * The raw typed text in address serves both as the geocoding query and as a name pattern in
     * the filter.
     */
    public class AddressSearchTask extends AsyncTask<Void, Void, JSONObject> {

        public String baseUrl = host + "/geocoding/v1/";
        public String address;

        public AddressSearchTask(String address) {
            super();
            this.address = address;
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {

            // Stays null if any step throws, network or JSON parse, and onPostExecute treats null
            // like an empty reply.
            JSONObject response = null;

            try {
                // For the text "12 Main St" this gives host +
                // "/geocoding/v1/address?key=...&location=12%20Main%20St"; Uri.encode escapes
                // spaces and reserved characters.
                String addressSearch = String.format(baseUrl + "address?key=%s&location=%s", Constants.MAPQUEST_API_KEY, Uri.encode(address));

                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(addressSearch);

                HttpResponse responseGet = client.execute(get);
                HttpEntity e = responseGet.getEntity();
                InputStream is = e.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
                reader.close();
                // The client serves this one request only, so its connection manager is shut once
                // the body has been read.
                client.getConnectionManager().shutdown();
                JSONTokener tokener = new JSONTokener(builder.toString());
                response = new JSONObject(tokener);
            } catch (Exception e) {
            }

            return response;

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            // Publishes the empty list but does not return; the block below has the opposite
            // condition, so nothing else runs.
            if (response == null || response.length() == 0) {
                publishEmptyResults();
            }

            //building the search query
            ArrayList<String> fields = new ArrayList<String>();
            ArrayList<Object> parameters = new ArrayList<Object>();

            //stripping special characters
            String stripped = address.replaceAll(",", "").replaceAll("'", "''");
            if (stripped.length() > 0) {
                fields.add("name ILIKE ?");
                parameters.add("%" + stripped + "%");
            }

            // If we got a valid response from MapQuest then try to use the data
            // to improve our search
            if (response != null && response.length() != 0) {
                JSONArray locations = null;
                try {
                    // Only the first entry of results is used; a missing results or locations
                    // array leaves locations null, and empty results are published below.
                    JSONArray results = response.getJSONArray("results");
                    JSONObject result = results.getJSONObject(0);
                    locations = result.getJSONArray("locations");
                } catch (JSONException e) {
                }

                if (locations != null) {
                    for (int i = 0; i < locations.length(); i++) {
                        try {
                            JSONObject location = locations.getJSONObject(i);
                            String street = location.optString("street");
                            String city = location.optString("adminArea5");
                            String country = location.optString("adminArea1");
                            // A missing latLng leaves the coordinates at 0,0; a latLng without lat
                            // or lng gives NaN from optDouble.
                            JSONObject latlng = location.optJSONObject("latLng");
                            double latitude = 0;
                            double longitude = 0;
                            if (latlng != null) {
                                latitude = latlng.optDouble("lat");
                                longitude = latlng.optDouble("lng");
                            }
                            String postalCode = location.optString("postalCode");
                            String state = location.optString("adminArea3");
                            String quality = location.optString("geocodeQuality");

                            // Check for specific results.
                            // If a quality of ADDRESS or POINT is encountered at any
                            // point then we use the results immediately
                            if (quality.equals("ADDRESS") || quality.equals("POINT")) {
                                ArrayList<Address> array = new ArrayList<Address>();
                                Address addr = new Address(Locale.US);
                                addr.setAddressLine(0, street);
                                addr.setLatitude(latitude);
                                addr.setLongitude(longitude);
                                addr.setFeatureName(street);
                                array.add(addr);
                                listener.controller.onAddressesFound(array);
                                return;
                            }

                            // Check to avoid duplicate results with each full address
                            // we encounter in the results. Each full address is given
                            // it's own OR
                            ArrayList<String> addrs = new ArrayList<String>();
                            if (!street.equals("")) {

                                // Trim address
                                street = street.replaceAll("\\[.*\\]", "").replaceAll("'", "''").trim();

                                // prefix a wildcard when the street starts with a number
                                if (!street.isEmpty() && Character.isDigit(street.charAt(0))) {
                                    // For example, "12 Main St" becomes the pattern "%12 Main St",
                                    // which also matches text before the number.
                                    street = "%" + street;
                                }

                                // Location must either not be in the set in one of it's components
                                // or be in the set but not as a partial match
                                int index = parameters.indexOf(street);
                                // A street already in parameters is skipped when the slots after
                                // it hold the same city and state; the state's slot follows the
                                // city's only when there is a city. This check relies on the
                                // street, city, state order used below.
                                int stateIndex = index + (city.equals("") ? 1 : 2);
                                if (index == -1 || !city.equals("") && !parameters.get(index + 1).equals(city) ||
                                        !state.equals("") && !parameters.get(stateIndex).equals(state)) {

                                    addrs.add("address ILIKE ?");
                                    parameters.add(street);

                                    if (!city.equals("")) {
                                        addrs.add("city ILIKE ?");
                                        parameters.add(city);
                                    }

                                    if (!state.equals("")) {
                                        addrs.add("state ILIKE ?");
                                        parameters.add(state);
                                    }

                                    addrs.add("country ILIKE ?");
                                    parameters.add(country);

                                }
                            } else if (!city.equals("")) {

                                // With no street but a city, the location becomes a city, state
                                // and country group plus a name pattern taken from the typed text.
                                addrs.add("city ILIKE ?");
                                parameters.add(city);

                                if (!state.equals("")) {
                                    addrs.add("state ILIKE ?");
                                    parameters.add(state);
                                }

                                addrs.add("country ILIKE ?");
                                parameters.add(country);

                                // Cuts the typed text at the last place the city appears, ignoring
                                // case, and keeps the part before it: "coffee near Springfield"
                                // with city Springfield gives "%coffee near%". If the city is not
                                // found, the whole lowercased text is used.
                                String strippedVersion = address.toLowerCase();
                                int indexOfCity = strippedVersion.lastIndexOf(city.toLowerCase());
                                if (indexOfCity >= 0) {
                                    strippedVersion = strippedVersion.substring(0, indexOfCity).trim();
                                }
                                strippedVersion = strippedVersion.replaceAll(",", "").replaceAll("'", "''");
                                if (strippedVersion.length() > 0) {
                                    addrs.add("name ILIKE ?");
                                    parameters.add("%" + strippedVersion + "%");
                                }
                            }
                            // A location with neither street nor city, or a street group already
                            // present, adds nothing.
                            if (addrs.size() > 0) {
                                fields.add("(" + joinStrings(addrs.iterator(), " AND ") + ")");
                            }
                        } catch (JSONException e) {
                            // getJSONObject throws when an entry is not an object, and the whole
                            // search then ends with empty results.
                            publishEmptyResults();
                            return;
                        }
                    }

                    // For the text "Main St, Springfield" and one location of other quality with
                    // street 123 Main St, city Springfield, state IL and country US, this gives
                    // "name ILIKE ? OR (address ILIKE ? AND city ILIKE ? AND state ILIKE ? AND
                    // country ILIKE ?)|%Main St Springfield%,%123 Main St,Springfield,IL,US",
                    // where the part after "|" lists the values for the ? marks in order.
                    String query = joinStrings(fields.iterator(), " OR ");
                    String parameterList = joinStrings(parameters.iterator(), ",");
                    query += "|" + parameterList;
                    // Uses the radius form centred on here, but the constructor still reads
                    // northeast and southwest, so they must be set for this search too.
                    new AreaSearchTask(query, false).execute();
                    return;
                }
                publishEmptyResults();
            }
        }

    }

    /**
     * hostedData carries the filter built by AddressSearchTask; useRectangle picks a bounding-box
     * search over a radius search around here.
     */
    public class AreaSearchTask extends AsyncTask<Void, Void, JSONObject> {

        public String baseUrl = host + "/search/v2/";
        public String rectanglePath = "rectangle";
        public String radiusPath = "radius";
        public String hostedData;
        public String boundingBox;
        public boolean useRectangle;

        public AreaSearchTask(String hostedData, boolean useRectangle) {
            this.hostedData = hostedData;
            this.useRectangle = useRectangle;

            String ne_lat = Double.toString(northeast.latitude);
            String ne_lon = Double.toString(northeast.longitude);
            String sw_lat = Double.toString(southwest.latitude);
            String sw_lon = Double.toString(southwest.longitude);
            // Corners are written as "neLat,neLon,swLat,swLon", for example
            // "40.8,-73.9,40.7,-74.0".
            this.boundingBox = String.format("%s,%s,%s,%s", ne_lat, ne_lon, sw_lat, sw_lon);
        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {

            // Stays null on any exception, which onPostExecute turns into empty results.
            JSONObject response = null;

            try {
                String areaSearch;

                if (useRectangle) {
                    // The fixed table value and the filter are URL-encoded separately and placed
                    // side by side in the hostedData parameter, so the filter's "|" and commas
                    // reach the service percent-encoded.
                    areaSearch = String.format(baseUrl + rectanglePath + "?key=%s&boundingBox=%s&hostedData=%s%s",
                            Constants.MAPQUEST_API_KEY,
                            URLEncoder.encode(boundingBox, "UTF-8"),
                            URLEncoder.encode("mqap.ntpois|", "UTF-8"),
                            URLEncoder.encode(hostedData, "UTF-8"));
                } else {
                    // The origin is "lat,lng" from here via formatCoordinates, so 37.5 and -122.1
                    // give "37.5,-122.1".
                    areaSearch = String.format(baseUrl + radiusPath + "?key=%s&origin=%s&hostedData=%s%s",
                            Constants.MAPQUEST_API_KEY,
                            URLEncoder.encode(formatCoordinates(
                                    here.latitude,
                                    here.longitude)
                                    , "UTF-8"),
                            URLEncoder.encode("mqap.ntpois|", "UTF-8"),
                            URLEncoder.encode(hostedData, "UTF-8"));
                }

                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(areaSearch);
                HttpResponse responseGet = client.execute(get);
                HttpEntity e = responseGet.getEntity();
                InputStream is = e.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
                reader.close();
                client.getConnectionManager().shutdown();
                JSONTokener tokener = new JSONTokener(builder.toString());
                response = new JSONObject(tokener);
            } catch (Exception e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            if (response != null) {
                int resultsCount = 0;
                JSONArray searchResults;
                try {
                    // A missing resultsCount or searchResults throws and publishes empty results;
                    // a count of zero does the same without reading the array.
                    resultsCount = response.getInt("resultsCount");
                    // If no results then publish empty set
                    if (resultsCount == 0) {
                        publishEmptyResults();
                        return;
                    }

                    searchResults = response.getJSONArray("searchResults");
                } catch (JSONException e) {
                    publishEmptyResults();
                    return;
                }

                ArrayList<Address> array = new ArrayList<Address>();
                for (int i = 0; i < searchResults.length(); i++) {
                    JSONObject obj = searchResults.optJSONObject(i);
                    Address addr = new Address(Locale.US);
                    // An entry without fields still yields an Address, with no line, coordinates
                    // or name set; a missing lat or lng becomes NaN.
                    JSONObject fields = obj.optJSONObject("fields");
                    if (fields != null) {
                        addr.setAddressLine(0, fields.optString("address"));
                        addr.setLatitude(fields.optDouble("lat"));
                        addr.setLongitude(fields.optDouble("lng"));
                        addr.setFeatureName(fields.optString("name"));
                    }
                    array.add(addr);
                }
                listener.controller.onAddressesFound(array);
            } else {
                publishEmptyResults();
            }
        }

        /**
         * Joins the values with commas and no trailing comma, and no values give an empty string;
         * each value is printed with %s, so a Double prints as its toString.
         */
        public final String formatCoordinates(Double... values) {
            String result = "";
            if (values.length > 0) {
                for (int i = 0; i < values.length - 1; i++) {
                    result = String.format(HtmlTextFormatter.concat(result, "%s,"), values[i]);
                }
                result = String.format(HtmlTextFormatter.concat(result, "%s"), values[values.length - 1]);
            }
            return result;
        }
    }

    /**
     * Joins each element, cast to String, with delim between elements and none at the end, so a,
     * b, c with " OR " gives "a OR b OR c". An empty iterator gives an empty string, and a
     * non-String element throws ClassCastException.
     */
    public static String joinStrings(Iterator i, String delim) {
        String result = "";
        while(i.hasNext()) {
            result = HtmlTextFormatter.newBuilder(result).append((String)i.next()).toString();
            if (i.hasNext()) {
                result = HtmlTextFormatter.concat(result, delim);
            }
        }
        return result;
    }
}
