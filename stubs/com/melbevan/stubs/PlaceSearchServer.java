// Stand-in for the MapQuest place search that PlaceSearch calls (its geocoding and search hosts are not
// reachable here): a local HTTP server on loopback (port 0) answering from the places the run gives.
//  - GET /geocoding/v1/address?key=..&location=text: text holding a place's street gives that place as a
//    location of quality ADDRESS; else text holding a place's city gives the city (centre of its places,
//    no street) of quality CITY; else no locations. Location fields: street, adminArea5 (city), adminArea3
//    (state), adminArea1 (country), postalCode, latLng {lat, lng}, geocodeQuality.
//  - GET /search/v2/radius?key=..&origin=lat,lng&hostedData=table|clauses|params[&radius=miles, 20 unless
//    given] and /search/v2/rectangle?..&boundingBox=neLat,neLng,swLat,swLng&hostedData=..: the places
//    inside, matching the clauses ("field ILIKE ?" terms joined by AND inside parentheses, branches joined
//    by OR; fields name, address, city, state, country, postal_code; the comma-joined params fill the ?s
//    in order, '' standing for one quote, % and _ the ILIKE wildcards, case ignored), nearest first:
//    {"resultsCount":n,"searchResults":[{"name","distance","fields":{"name","address","city","state",
//    "country","postal_code","lat","lng"}}]}.
// It keeps the request lines (path and query, decoded) it receives.
//
//   PlaceSearchServer server = PlaceSearchServer.start();
//   server.addPlace("Joe's Cafe", "100 Congress Ave", "Austin", "TX", "US", "78701", 30.2650, -97.7440);
//   PlaceSearch.host = server.address();
//   ...
//   server.stop();
package com.melbevan.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key parameter is never checked, so requests without a valid key are still answered, whereas
 * MapQuest rejects them.
 */
public final class PlaceSearchServer extends LoopbackServer {
    private static final double EARTH_RADIUS_MILES = 3958.8;

    public static final class Place {
        public final String name, address, city, state, country, postalCode;
        public final double lat, lng;

        Place(String name, String address, String city, String state, String country, String postalCode,
                double lat, double lng) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.state = state;
            this.country = country;
            this.postalCode = postalCode;
            this.lat = lat;
            this.lng = lng;
        }

        String field(String field) {
            switch (field) {
                case "name": return name;
                case "address": return address;
                case "city": return city;
                case "state": return state;
                case "country": return country;
                case "postal_code": return postalCode;
                default: return null;
            }
        }
    }

    private final List<Place> places = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();

    private PlaceSearchServer() throws IOException {
        super("/");
    }

    /** Starts a server on a free loopback port. */
    public static PlaceSearchServer start() throws IOException {
        PlaceSearchServer server = new PlaceSearchServer();
        server.http.start();
        return server;
    }

    /** The value for PlaceSearch.host. */
    public String address() {
        return root();
    }

    public synchronized Place addPlace(String name, String address, String city, String state, String country,
            String postalCode, double lat, double lng) {
        Place place = new Place(name, address, city, state, country, postalCode, lat, lng);
        places.add(place);
        return place;
    }

    /** The requests received so far: path, "?", then the decoded parameters as name=value joined by "&". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                StringJoiner line = new StringJoiner("&", path + "?", "");
                for (Map.Entry<String, String> p : params.entrySet()) {
                    line.add(p.getKey() + "=" + p.getValue());
                }
                requests.add(line.toString());
                if (path.equals("/geocoding/v1/address")) {
                    body = geocode(params.getOrDefault("location", ""));
                } else if (path.equals("/search/v2/radius") || path.equals("/search/v2/rectangle")) {
                    body = search(path.endsWith("radius"), params);
                } else {
                    status = 404;
                    body = info(404, "no such endpoint: " + path);
                }
            }
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            body = info(400, e.getMessage());
        }
        reply(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    private static JSONObject info(int code, String message) {
        try {
            return new JSONObject().put("info", new JSONObject().put("statuscode", code)
                    .put("messages", new JSONArray().put(message == null ? "" : message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the location text is read; MapQuest geocoding options such as maxResults are ignored,
     * and every match is returned.
     */
    private JSONObject geocode(String text) throws JSONException {
        String lower = text.toLowerCase(Locale.US);
        JSONArray locations = new JSONArray();
        for (Place place : places) {
            if (!place.address.isEmpty() && lower.contains(place.address.toLowerCase(Locale.US))) {
                locations.put(location(place.address, place, place.lat, place.lng, "ADDRESS"));
            }
        }
        if (locations.length() == 0) {
            Map<String, List<Place>> cities = new LinkedHashMap<>();
            for (Place place : places) {
                if (!place.city.isEmpty() && lower.contains(place.city.toLowerCase(Locale.US))) {
                    cities.computeIfAbsent(place.city + "|" + place.state + "|" + place.country, k -> new ArrayList<>()).add(place);
                }
            }
            for (List<Place> city : cities.values()) {
                double lat = 0, lng = 0;
                for (Place place : city) {
                    lat += place.lat / city.size();
                    lng += place.lng / city.size();
                }
                locations.put(location("", city.get(0), lat, lng, "CITY"));
            }
        }
        JSONObject result = new JSONObject()
                .put("providedLocation", new JSONObject().put("location", text))
                .put("locations", locations);
        return info(0, "").put("results", new JSONArray().put(result));
    }

    private static JSONObject location(String street, Place place, double lat, double lng, String quality) throws JSONException {
        return new JSONObject()
                .put("street", street)
                .put("adminArea5", place.city)
                .put("adminArea3", place.state)
                .put("adminArea1", place.country)
                .put("postalCode", street.isEmpty() ? "" : place.postalCode)
                .put("latLng", new JSONObject().put("lat", lat).put("lng", lng))
                .put("geocodeQuality", quality);
    }

    /**
     * The table name in hostedData is never used, so every added place is searched whatever table
     * is named, whereas MapQuest searches only the named hosted table; options such as maxMatches
     * are ignored too, so no cap applies to the results.
     */
    private JSONObject search(boolean radius, Map<String, String> params) throws JSONException {
        String[] hosted = params.getOrDefault("hostedData", "").split("\\|", 3);
        if (hosted.length != 3) {
            throw new IllegalArgumentException("hostedData must be table|clauses|parameters");
        }
        List<List<String[]>> branches = new ArrayList<>();
        String[] values = hosted[2].isEmpty() ? new String[0] : hosted[2].split(",", -1);
        int next = 0;
        for (String branch : hosted[1].split(" OR ")) {
            String terms = branch.trim();
            if (terms.startsWith("(") && terms.endsWith(")")) {
                terms = terms.substring(1, terms.length() - 1);
            }
            List<String[]> matchers = new ArrayList<>();
            for (String term : terms.split(" AND ")) {
                String[] parts = term.trim().split("\\s+");
                if (parts.length != 3 || !parts[1].equalsIgnoreCase("ILIKE") || !parts[2].equals("?")) {
                    throw new IllegalArgumentException("unsupported clause: " + term);
                }
                if (next >= values.length) {
                    throw new IllegalArgumentException("fewer parameters than placeholders");
                }
                matchers.add(new String[] {parts[0], values[next++]});
            }
            branches.add(matchers);
        }
        if (next != values.length) {
            throw new IllegalArgumentException("more parameters than placeholders");
        }

        double[] origin;
        double[] box = null;
        double miles = Double.parseDouble(params.getOrDefault("radius", "20"));
        if (radius) {
            origin = numbers(params.get("origin"), 2);
        } else {
            box = numbers(params.get("boundingBox"), 4);
            origin = new double[] {(box[0] + box[2]) / 2, (box[1] + box[3]) / 2};
        }

        final Map<Place, Double> distances = new HashMap<>();
        List<Place> found = new ArrayList<>();
        for (Place place : places) {
            double distance = distanceMiles(origin[0], origin[1], place.lat, place.lng);
            boolean inside = radius ? distance <= miles
                    : place.lat <= box[0] && place.lng <= box[1] && place.lat >= box[2] && place.lng >= box[3];
            if (inside && matches(place, branches)) {
                distances.put(place, distance);
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(distances::get));

        JSONArray results = new JSONArray();
        for (Place place : found) {
            results.put(new JSONObject()
                    .put("name", place.name)
                    .put("distance", distances.get(place))
                    .put("distanceUnit", "m")
                    .put("fields", new JSONObject()
                            .put("name", place.name)
                            .put("address", place.address)
                            .put("city", place.city)
                            .put("state", place.state)
                            .put("country", place.country)
                            .put("postal_code", place.postalCode)
                            .put("lat", place.lat)
                            .put("lng", place.lng)));
        }
        return info(0, "").put("resultsCount", found.size()).put("searchResults", results);
    }

    private static double[] numbers(String text, int count) {
        if (text == null) {
            throw new IllegalArgumentException("missing coordinates");
        }
        String[] parts = text.split(",");
        if (parts.length != count) {
            throw new IllegalArgumentException("expected " + count + " numbers: " + text);
        }
        double[] numbers = new double[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = Double.parseDouble(parts[i].trim());
        }
        return numbers;
    }

    private static boolean matches(Place place, List<List<String[]>> branches) {
        for (List<String[]> branch : branches) {
            boolean all = true;
            for (String[] term : branch) {
                String value = place.field(term[0].toLowerCase(Locale.US));
                if (value == null) {
                    throw new IllegalArgumentException("unknown field: " + term[0]);
                }
                if (!ilike(value, term[1])) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean ilike(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String literal : pattern.replace("''", "'").split("(?<=[%_])|(?=[%_])")) {
            if (literal.equals("%")) {
                regex.append(".*");
            } else if (literal.equals("_")) {
                regex.append('.');
            } else if (!literal.isEmpty()) {
                regex.append(Pattern.quote(literal));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(value).matches();
    }

    private static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }
}
