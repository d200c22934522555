// Stand-in for the vehicle server that FordAPI talks to (remote_address, not reachable here): a local HTTP
// server on loopback (port 0) answering every endpoint FordAPI calls from in-memory accounts that the run
// seeds. It keeps the commands, Send-to-SYNC requests and logouts it receives so a run or test can read them.
//
//   VehicleServer server = VehicleServer.start();
//   server.addAccount("me@example.com", "secret").addVehicle(statusJson).addLogEntry(logJson);
//   FordAPI.setRemoteAddress(server.address());
//   ...
//   server.stop();
package com.melbevan.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleServer extends LoopbackServer {
    /** The remote command codes FordAPI sends to webAddCommandPS. */
    public static final List<String> COMMANDS = Arrays.asList("LOCK_CMD", "UNLOCK_CMD", "START_CMD", "CANCEL_START_CMD");

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> failures = new HashMap<>();
    private final List<JSONObject> commands = new ArrayList<>();
    private final List<JSONObject> syncs = new ArrayList<>();
    private final List<String> logouts = new ArrayList<>();

    private VehicleServer() throws IOException {
        super("/");
    }

    /** Starts a server on a free loopback port. */
    public static VehicleServer start() throws IOException {
        VehicleServer server = new VehicleServer();
        server.http.start();
        return server;
    }

    /** The value for FordAPI.setRemoteAddress / the remote_address setting. */
    public String address() {
        return root();
    }

    public synchronized Account addAccount(String email, String password) {
        Account account = new Account(email, password);
        accounts.put(email, account);
        return account;
    }

    /** Opens a session for the account as webLoginPS does and returns its token. */
    public synchronized String login(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return token;
    }

    /** Every later call of the endpoint (e.g. "webRemoteEnergyReportPS") answers {"error":[{"code":code}]}. */
    public synchronized void failWith(String endpoint, String code) {
        failures.put(endpoint, code);
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /** Commands received, oldest first: {"SESSIONID", "VIN", "LOOKUPCODE"}. */
    public synchronized List<JSONObject> commands() {
        return new ArrayList<>(commands);
    }

    /** Send-to-SYNC requests received, oldest first, with the parameters FordAPI sent. */
    public synchronized List<JSONObject> syncs() {
        return new ArrayList<>(syncs);
    }

    /** Session tokens of the logouts received, oldest first. */
    public synchronized List<String> logouts() {
        return new ArrayList<>(logouts);
    }

    /** One user: vehicles (the first added is active), trip and charge log, charge profiles, driver info. */
    public static final class Account {
        public final String email;
        public final String password;
        public final List<JSONObject> vehicles = new ArrayList<>();
        /** Log entries, newest first; trips carry "eventtype" "0". */
        public final List<JSONObject> log = new ArrayList<>();
        public final List<JSONObject> chargeProfiles = new ArrayList<>();
        public String activeVin;
        public String mobileNumber = "";
        public String unitsOfMeasure = "UNIT_MET";
        public boolean gpsAccess = true;
        public boolean remoteAccess = true;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }

        /** A vehicle status as webRemoteEnergyReportPS returns it; must hold "vin". */
        public synchronized Account addVehicle(JSONObject status) {
            vehicles.add(status);
            if (activeVin == null) activeVin = status.optString("vin");
            return this;
        }

        public synchronized Account addLogEntry(JSONObject entry) {
            log.add(entry);
            return this;
        }

        public synchronized Account addChargeProfile(JSONObject profile) {
            chargeProfiles.add(profile);
            return this;
        }

        public synchronized Account setAccess(boolean gps, boolean remote) {
            gpsAccess = gps;
            remoteAccess = remote;
            return this;
        }

        synchronized JSONObject activeVehicle() {
            for (JSONObject v : vehicles) {
                if (v.optString("vin").equals(activeVin)) return v;
            }
            return null;
        }
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            // Most calls wrap their parameters in PARAMS; webGetCurrentDriverInfoPS does not.
            JSONObject params = body.has("PARAMS") ? body.getJSONObject("PARAMS") : body;
            synchronized (this) {
                reply = answer(endpoint, params);
            }
            if (reply == null) {
                status = 404;
                reply = error("404", "Unknown endpoint " + endpoint);
            }
        } catch (JSONException e) {
            status = 400;
            reply = error("400", "Bad request");
        }
        reply(exchange, status, "application/json", reply.toString());
    }

    private JSONObject answer(String endpoint, JSONObject params) throws JSONException {
        if (failures.containsKey(endpoint)) {
            if (endpoint.equals("webLogoutPS")) logouts.add(params.optString("SESSIONID"));
            return error(failures.get(endpoint), "Failure set by the run");
        }
        if (endpoint.equals("webLoginPS")) {
            Account account = accounts.get(params.optString("emailaddress"));
            if (account == null || !account.password.equals(params.optString("password"))) {
                return error("401", "Invalid email address or password");
            }
            JSONObject response = new JSONObject()
                    .put("authToken", login(account))
                    .put("emailAddress", account.email)
                    .put("persistent", params.optString("persistent", "0"))
                    .put("mobileNumber", account.mobileNumber)
                    .put("unitsOfMeasure", account.unitsOfMeasure)
                    .put("pendingauthorization", 0)
                    .put("HASGPSACCESS", account.gpsAccess ? 1 : 0)
                    .put("HASREMOTECONTROLACCESS", account.remoteAccess ? 1 : 0);
            return new JSONObject().put("response", response);
        }
        String token = params.optString("SESSIONID");
        Account account = sessions.get(token);
        if (account == null) {
            return error("401", "Session not found");
        }
        switch (endpoint) {
            case "webGetAllVehiclesPS":
                return new JSONObject().put("getAllVehiclesResponse",
                        new JSONObject().put("vehicle", list(account.vehicles)));
            case "webRemoteEnergyReportPS": {
                JSONObject vehicle = account.activeVehicle();
                return vehicle == null ? error("404", "No active vehicle") : new JSONObject().put("response", vehicle);
            }
            case "webSetActiveVehiclePS":
                for (JSONObject v : account.vehicles) {
                    if (v.optString("vin").equals(params.optString("VIN"))) {
                        account.activeVin = params.optString("VIN");
                        return new JSONObject().put("response", new JSONObject().put("VIN", account.activeVin));
                    }
                }
                return error("404", "Unknown VIN");
            case "webAddCommandPS": {
                String code = params.optString("LOOKUPCODE");
                if (!COMMANDS.contains(code) || account.activeVehicle() == null) {
                    return error("400", "Unknown command or no active vehicle");
                }
                commands.add(new JSONObject().put("SESSIONID", token).put("VIN", account.activeVin).put("LOOKUPCODE", code));
                return new JSONObject().put("response", new JSONObject().put("commandId", commands.size()));
            }
            case "webGetChargeProfilesPS":
                return new JSONObject().put("getChargeProfilesResponse",
                        new JSONObject().put("result", list(account.chargeProfiles)));
            case "webGetCurrentDriverInfoPS": {
                JSONObject result = new JSONObject()
                        .put("EMAILADDRESS", account.email)
                        .put("MOBILENUMBER", account.mobileNumber)
                        .put("HASGPSACCESS", account.gpsAccess ? "1" : "0")
                        .put("HASREMOTECONTROLACCESS", account.remoteAccess ? "1" : "0");
                return new JSONObject().put("getCurrentDriverInfoResponse", new JSONObject().put("result", result));
            }
            case "webTripAndChargeLogDesktopPS": {
                int size = Math.max(1, params.optInt("PAGESIZE", 5));
                int from = Math.max(0, params.optInt("PAGENUMBER", 1) - 1) * size;
                List<JSONObject> page = account.log.subList(Math.min(from, account.log.size()),
                        Math.min(from + size, account.log.size()));
                return new JSONObject().put("getTripandChargelogQuery", new JSONObject().put("log", list(page)));
            }
            case "webSendToSyncPS":
                syncs.add(params);
                return new JSONObject().put("status", "1");
            case "webLogoutPS":
                sessions.remove(token);
                logouts.add(token);
                return new JSONObject().put("response", new JSONObject().put("loggedOut", true));
            default:
                return null;
        }
    }

    /** Like the real service, a list of one comes back as the object itself. */
    private static Object list(List<JSONObject> items) {
        return items.size() == 1 ? items.get(0) : new JSONArray(items);
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
