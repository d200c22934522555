// Stand-in for the charge-station feed of the station finder (no feed is reachable here): a local HTTP server on
// loopback (port 0) answering from the stations the run gives.
//  - GET /stations?latitude=..&longitude=..&radius=km: a JSON array of the given station objects (the fields
//    ChargingStation parses: id, latitude, longitude, name, address, description, access, hours, phone,
//    cost_description, stations [{cost, network_id, available, outlets [{connector}]}]) lying within the
//    radius of the point, nearest first; 400 without a valid point and radius.
// It keeps the queries it receives.
//
//   StationFeedServer server = StationFeedServer.start();
//   server.addStation(new JSONObject("{\"id\":1,\"latitude\":42.30,\"longitude\":-83.23,...}"));
//   StationFinderActivity.STATION_FEED_URL = server.url();
//   ...
//   server.stop();
package com.melbevan.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StationFeedServer extends LoopbackServer {
    private final List<JSONObject> stations = new ArrayList<>();
    private final List<String> queries = new ArrayList<>();

    private StationFeedServer() throws IOException {
        super("/stations");
    }

    /** Starts a feed with no stations on a free loopback port. */
    public static StationFeedServer start() throws IOException {
        StationFeedServer server = new StationFeedServer();
        server.http.start();
        return server;
    }

    public synchronized void addStation(JSONObject station) {
        stations.add(station);
    }

    /** The feed URL for StationFinderActivity.STATION_FEED_URL. */
    public String url() {
        return root() + "/stations";
    }

    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String body;
        synchronized (this) {
            queries.add(query);
            try {
                Map<String, String> params = parseQuery(query);
                final double lat = Double.parseDouble(params.get("latitude"));
                final double lng = Double.parseDouble(params.get("longitude"));
                double radiusKm = Double.parseDouble(params.get("radius"));
                List<JSONObject> near = new ArrayList<>();
                for (JSONObject station : stations) {
                    if (distanceKm(lat, lng, station) <= radiusKm) {
                        near.add(station);
                    }
                }
                near.sort((a, b) -> Double.compare(distanceKm(lat, lng, a), distanceKm(lat, lng, b)));
                body = new JSONArray(near).toString();
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"error\":\"latitude, longitude and radius are required\"}";
            }
        }
        reply(exchange, status, "application/json", body);
    }

    /** Great-circle distance in km from the point to the station's latitude/longitude. */
    private static double distanceKm(double lat, double lng, JSONObject station) {
        double sLat, sLng;
        try {
            sLat = station.getDouble("latitude");
            sLng = station.getDouble("longitude");
        } catch (JSONException e) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(sLat - lat);
        double dLng = Math.toRadians(sLng - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(sLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
