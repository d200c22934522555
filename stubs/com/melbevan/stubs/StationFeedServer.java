// Stand-in for the charge-station feed behind the station finder (StationFinderActivity.STATION_FEED_URL):
// a small HTTP server on loopback that answers the stations within a radius of a point, from a list the run gives.
package com.melbevan.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /stations?latitude=..&longitude=..&radius=.. (km) answers a JSON array of the given station
 * objects (the fields ChargingStation parses) whose "latitude"/"longitude" lie within the radius.
 * A request without a valid point or radius answers 400.
 */
public class StationFeedServer {
    public final List<JSONObject> stations = new ArrayList<>();
    /** The query strings received, in order. */
    public final List<String> requests = new ArrayList<>();
    public HttpServer server;

    public StationFeedServer(List<JSONObject> stations) {
        this.stations.addAll(stations);
    }

    /** Starts on a free loopback port and returns the feed URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/stations", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (requests) {
                requests.add(query);
            }
            int status = 200;
            String body;
            try {
                Map<String, String> params = parse(query);
                double lat = Double.parseDouble(params.get("latitude"));
                double lng = Double.parseDouble(params.get("longitude"));
                double radiusKm = Double.parseDouble(params.get("radius"));
                JSONArray answer = new JSONArray();
                for (JSONObject station : stations) {
                    if (distanceKm(lat, lng, station.getDouble("latitude"), station.getDouble("longitude")) <= radiusKm) {
                        answer.put(station);
                    }
                }
                body = answer.toString();
            } catch (Exception e) {
                status = 400;
                body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stations";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Great-circle distance on a sphere of the earth's mean radius. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
