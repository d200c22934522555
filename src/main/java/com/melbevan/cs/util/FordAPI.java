/*
 * Client for a remote JSON-over-HTTP vehicle service: most calls wrap their fields under a PARAMS
 * key, post them to remote_address/services_string/<endpoint>, and turn the reply into model
 * objects or exceptions. authenticate is static and needs no session. The other calls send the
 * constructor's token as SESSIONID. Every request except sendToSync goes through post and toJson,
 * and sendToSync uses DefaultHttpClient instead. validateForSDNError turns status or error codes
 * in a reply into SDNErrorException or AdminPermissionsError. remote_address and services_string
 * are static, so changing them redirects every instance.
 */
package com.melbevan.cs.util;

import android.content.res.Resources;

import com.melbevan.mfm.R;

import com.melbevan.cs.exceptions.AdminPermissionsError;
import com.melbevan.cs.exceptions.AuthenticationException;
import com.melbevan.cs.exceptions.SDNErrorException;
import com.melbevan.cs.objects.ChargeProfile;
import com.melbevan.cs.objects.LastTrip;
import com.melbevan.cs.objects.MFMVehicle;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FordAPI implements VehicleAPI {
    public static final String TAG = "com.melbevan.cs.util.FordAPI";
    /**
     * Both are static and mutable through the setters below. Each request URL is read from them
     * when the call runs, so a change reaches all instances at once.
     */
    public static String services_string ="services";
    public static String remote_address ="https://www.myfordmobile.com";
    private static final String PARAMS = "PARAMS";

    public final String token;
    public final Resources mResources;

    /**
     * mResources may be null. validateForSDNError then skips every check, and sendToSync adds no
     * extra messages.
     */
    public FordAPI(String token, Resources resources) {
        this.token = token;
        mResources = resources;
    }

    public static void setRemoteAddress(String address) {
        remote_address = address;
    }

    public static void setServicesString(String service) {
        services_string = service;
    }

    /**
     * Sends the credentials with persistent and apiLevel set to 1 and returns the inner response
     * object. Any top-level error key turns the whole reply text into an AuthenticationException.
     * Network and parse failures pass through as IOException and JSONException.
     */
    public static JSONObject authenticate(String username, String password)
            throws AuthenticationException, IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("emailaddress", username);
        payload.put("password", password);
        payload.put("persistent", "1");
        payload.put("apiLevel", "1");

        JSONObject postJson = new JSONObject();
        postJson.put(PARAMS,payload);

        JSONObject response = post(remote_address + "/" + services_string + "/webLoginPS", postJson);
        boolean success = !response.has("error");
        if (success) {
            return response.getJSONObject("response");
        }
        throw new AuthenticationException(response.toString());
    }

    public String getToken() {
        return token;
    }


    /**
     * Builds one MFMVehicle per entry of getAllVehiclesResponse.vehicle. No validation runs here,
     * so a reply without that member ends as JSONException from the fallback lookup.
     */
    public List<MFMVehicle> getVehicles() throws IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("SESSIONID",token);
        payload.put("apiLevel", "1");

        JSONObject postJson = new JSONObject();
        postJson.put(PARAMS,payload);

        JSONObject response = post(remote_address + "/" + services_string + "/webGetAllVehiclesPS", postJson);

        ArrayList<MFMVehicle> vehicles = new ArrayList<MFMVehicle>();
        JSONObject vehicle;

        try {
            JSONArray vehicJsonArray = response.getJSONObject("getAllVehiclesResponse").getJSONArray("vehicle");
            for (int i = 0; i < vehicJsonArray.length(); i++) {

                vehicle = vehicJsonArray.getJSONObject(i);

                MFMVehicle singleVehicle = new MFMVehicle(vehicle);
                vehicles.add(singleVehicle);
            }
        }
        catch (JSONException e) {
            // A single vehicle comes back as an object instead of an array
            vehicle = response.getJSONObject("getAllVehiclesResponse").getJSONObject("vehicle");
            MFMVehicle singleVehicle = new MFMVehicle(vehicle);
            vehicles.add(singleVehicle);
        }

        return vehicles;
    }

    /**
     * Gets the currently selected vehicle.
     *
     * @return the selected vehicle
     * @throws java.io.IOException
     * @throws org.json.JSONException
     */
    public MFMVehicle getVehicle() throws AdminPermissionsError, SDNErrorException,
            IOException, JSONException {

        return new MFMVehicle(getVehicleJson());
    }

    /**
     * Validation runs before the response member is read. When mResources is set, a coded error
     * reply therefore becomes SDNErrorException or AdminPermissionsError rather than a
     * JSONException for the missing member.
     */
    public JSONObject getVehicleJson() throws AdminPermissionsError, SDNErrorException,
            IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("SESSIONID",token);
        payload.put("apiLevel", "1");

        JSONObject postJson = new JSONObject();
        postJson.put(PARAMS,payload);
        JSONObject response = post(remote_address + "/" + services_string + "/webRemoteEnergyReportPS", postJson);

        validateForSDNError(response, mResources,null);
        return response.getJSONObject("response");
    }

    /**
     * Sets the active vehicle.
     *
     * @param vin the VIN of the vehicle to set as active
     * @throws java.io.IOException
     * @throws org.json.JSONException
     */
    public void setVehicle(String vin)
            throws IOException, JSONException {
        // The parsed reply is discarded, so only transport and JSON parse failures reach the
        // caller.
        JSONObject payload = new JSONObject();
        payload.put("VIN",vin);
        payload.put("SESSIONID",token);
        payload.put("apiLevel", "1");

        JSONObject postJson = new JSONObject();
        postJson.put(PARAMS,payload);

        post(remote_address + "/" + services_string + "/webSetActiveVehiclePS", postJson);
    }
    /**
     * Start the engine.
     *
     * @throws com.melbevan.cs.exceptions.AuthenticationException
     * @throws com.melbevan.cs.exceptions.SDNErrorException
     * @throws java.io.IOException
     */
    public void startEngine() throws AuthenticationException, SDNErrorException,
            IOException, JSONException {
        action("START_CMD");
    }

    /**
     * Stop the engine.
     *
     * @throws com.melbevan.cs.exceptions.AuthenticationException
     * @throws com.melbevan.cs.exceptions.SDNErrorException
     * @throws java.io.IOException
     */
    public void stopEngine() throws AuthenticationException, SDNErrorException,
            IOException, JSONException {
        action("CANCEL_START_CMD");
    }

    /**
     * Send a lock action.
     *
     * @throws com.melbevan.cs.exceptions.AuthenticationException
     * @throws com.melbevan.cs.exceptions.SDNErrorException
     * @throws java.io.IOException
     */
    public void lock() throws AuthenticationException, SDNErrorException, IOException, JSONException {
        action("LOCK_CMD");
    }

    /**
     * Send an unlock action.
     *
     * @throws com.melbevan.cs.exceptions.AuthenticationException
     * @throws com.melbevan.cs.exceptions.SDNErrorException
     * @throws java.io.IOException
     */
    public void unlock() throws AuthenticationException, SDNErrorException, IOException, JSONException {
        action("UNLOCK_CMD");
    }

    /**
     * Queues a command code at apiLevel 3. An error key becomes AuthenticationException and a
     * status key becomes SDNErrorException, with error checked first when both are present. A
     * reply with neither counts as success.
     */
    public void action(String action)
            throws AuthenticationException, SDNErrorException, IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("LOOKUPCODE",action);
        payload.put("SESSIONID",token);
        payload.put("apiLevel","3");

        JSONObject postJson = new JSONObject();
        postJson.put(PARAMS,payload);
        JSONObject response = post(remote_address + "/" + services_string + "/webAddCommandPS", postJson);

        boolean isError = response.has("error");
        boolean syncError = response.has("status");
        if (isError) {
            throw new AuthenticationException(response.toString());
        }
        else if (syncError) {
            throw new SDNErrorException(response.toString());
        }
    }

    /**
     * Profiles are parsed before validation, so a reply without getChargeProfilesResponse throws
     * JSONException and validation never runs.
     */
    public ArrayList<ChargeProfile> getChargeProfiles() throws AdminPermissionsError, SDNErrorException,
            IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("SESSIONID",token);
        payload.put("apiLevel","1");

        JSONObject postJson = new JSONObject();
        postJson.put(PARAMS,payload);
        JSONObject response = post(remote_address + "/" + services_string + "/webGetChargeProfilesPS", postJson);

        ArrayList<ChargeProfile> chargeProfiles = new ArrayList<>();
        JSONObject chargeJson;
        try {
            JSONArray chargeJsonArray = response.getJSONObject("getChargeProfilesResponse").getJSONArray("result");
            for (int i = 0; i < chargeJsonArray.length(); i++) {

                chargeJson = chargeJsonArray.getJSONObject(i);

                ChargeProfile singlePro = new ChargeProfile(chargeJson);
                chargeProfiles.add(singlePro);
            }
        }
        catch (JSONException e) {
            // A single profile comes back as an object instead of an array
            chargeJson = response.getJSONObject("getChargeProfilesResponse").getJSONObject("result");
            ChargeProfile singlePro = new ChargeProfile(chargeJson);
            chargeProfiles.add(singlePro);
        }
        validateForSDNError(response, mResources,null);
        return chargeProfiles;
    }

    /**
     * The fields go out without the PARAMS wrapper the other calls use. The whole reply is
     * returned after validation.
     */
    public JSONObject getCurrentDriverInfo() throws AdminPermissionsError, SDNErrorException,
            IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("SESSIONID",token);
        payload.put("apiLevel","1");
        JSONObject response = post(remote_address + "/" + services_string + "/webGetCurrentDriverInfoPS", payload);

        validateForSDNError(response, mResources,null);


        return response;
    }

    /**
     * Asks for page 1 with five log entries and keeps only entries whose eventtype is 0. A missing
     * eventtype reads as -1 and is dropped, so the list can hold fewer than five trips or none.
     */
    public ArrayList<LastTrip> getLastTrips() throws IOException, JSONException {
        JSONObject payload = new JSONObject();
        payload.put("SESSIONID",token);
        payload.put("apiLevel","1");
        payload.put("PAGENUMBER", 1);
        payload.put("PAGESIZE",5);

        JSONObject postJson = new JSONObject();
        postJson.put(PARAMS,payload);

        JSONObject response = post(remote_address + "/" + services_string + "/webTripAndChargeLogDesktopPS", postJson);

        ArrayList<LastTrip> lastTrips = new ArrayList<>();
        JSONObject chargeJson;
        try {
            JSONArray chargeJsonArray = response.getJSONObject("getTripandChargelogQuery").getJSONArray("log");
            for (int i = 0; i < chargeJsonArray.length(); i++) {

                chargeJson = chargeJsonArray.getJSONObject(i);
                String eventType = chargeJson.optString("eventtype", "-1");
                if (eventType.equals("0")) {
                    LastTrip singleTrip = new LastTrip(chargeJson);
                    lastTrips.add(singleTrip);
                }
            }
        }
        catch (Exception e) {
            // If log is a single object rather than an array, it is read here and added without
            // the eventtype filter.
            chargeJson = response.getJSONObject("getTripandChargelogQuery").getJSONObject("log");
            LastTrip singleTrip = new LastTrip(chargeJson);
            lastTrips.add(singleTrip);
        }

        return lastTrips;
    }

    /**
     * Posts through DefaultHttpClient instead of post(). An IO failure is rethrown as it is. Any
     * other request failure is swallowed and leaves result empty, so the JSONObject parse below
     * throws JSONException. sneakyThrow rethrows both as they are.
     */
    public JSONObject sendToSync( String phoneNo, String locationName
            , double latitude, double longitude)
            throws SDNErrorException, AdminPermissionsError, JSONException, IOException {

        try {
            String result = "";
            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {

                JSONObject payload = new JSONObject();
                payload.put("SESSIONID", token);
                payload.put("syncNumber", phoneNo);
                payload.put("destName", locationName);
                payload.put("latitude", latitude);
                payload.put("longitude", longitude);
                payload.put("country", "USA");
                payload.put("apiLevel", "1");

                JSONObject postJson = new JSONObject();
                postJson.put(PARAMS,payload);

                StringEntity se = new StringEntity(postJson.toString());

                HttpPost httpPost = new HttpPost(remote_address + "/" + services_string + "/webSendToSyncPS");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                httpPost.setEntity(se);

                // A non-IO failure from here on skips the reading below and leaves result empty.
                HttpResponse httpresponse = httpclient.execute(httpPost);
                HttpEntity resEntity = httpresponse.getEntity();
                InputStream is = resEntity.getContent();
                // A null content stream also leaves result empty, which then fails as
                // JSONException at the parse below.
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = "";

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                    is.close();
                }

            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // result stays empty.
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            // These codes apply only to this call. 7000 and 512 share one message, and because map
            // entries are applied after the built-in switch, 7000 here replaces the generic
            // network message. Without mResources the map stays empty, and validateForSDNError
            // returns at once anyway.
            HashMap<String, String> errorCodeMap = new HashMap<>();

            if (mResources != null) {
                errorCodeMap.put("7000", mResources.getString(R.string.ANTXTRIP31));
                errorCodeMap.put("512", mResources.getString(R.string.ANTXTRIP31));
                errorCodeMap.put("511", mResources.getString(R.string.ANTXTRIP32));
                errorCodeMap.put("513", mResources.getString(R.string.STATION_FINDER_SEND_TO_SYNC_513));
            }

            // An empty or non-JSON result fails here as JSONException before any validation.
            JSONObject results = new JSONObject(result);
            validateForSDNError(results, mResources,errorCodeMap);
            return new JSONObject(result);
        }catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Log out of the API
     * @throws IOException
     */
    public JSONObject logout() throws IOException, JSONException {
        // Returns the raw reply with no error check.
        JSONObject payload = new JSONObject();
        payload.put("SESSIONID",token);
        payload.put("apiLevel", "1");

        JSONObject postJson = new JSONObject();
        postJson.put(PARAMS,payload);

        return post(remote_address + "/" + services_string + "/webLogoutPS", postJson);
    }


    /**
     * Writes the JSON body as UTF-8 and parses the reply. The body must be written and closed
     * before getResponseCode, because HttpURLConnection refuses output once the response has been
     * read.
     */
    public static JSONObject post(String url, JSONObject postData)
            throws IOException, JSONException {
        final String postString = postData.toString();

        final URL connectUrl = new URL(url);
        // The HTTPS branch only narrows the type. Both branches open the connection the same way.
        final HttpURLConnection conn = connectUrl.getProtocol().equals("https") ?
                (HttpsURLConnection) new URL(url).openConnection() :
                (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.connect();

        final OutputStream os = conn.getOutputStream();
        os.write(postString.getBytes("UTF-8"));
        os.close();

        final int responseCode = conn.getResponseCode();
        // For HTTP status 400 and above the error stream is read, so error bodies are still parsed
        // as JSON. A non-JSON body throws JSONException, and an error with no body IOException.
        final InputStream stream = (responseCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
        if (stream == null) {
            throw new IOException("HTTP " + responseCode + " with no body from " + url);
        }
        // The stream is closed and the connection dropped even when parsing throws.
        try {
            return toJson(stream, "UTF-8");
        } finally {
            stream.close();
            conn.disconnect();
        }
    }

    /**
     * Collects the whole stream in 1024-byte reads before decoding, so a multi-byte character
     * split across two reads still decodes intact. The caller still owns in and closes it.
     */
    public static JSONObject toJson(InputStream in, String encoding) throws IOException, JSONException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        final String string = new String(out.toByteArray(), encoding);
        out.close();
        return new JSONObject(string);
    }

    /**
     * Takes the error code from status, else from the first entry of an error array, else from a
     * top-level code, and maps it to a message. For example, {"error":[{"code":"9000"}]} throws
     * SDNErrorException with the maintenance text, and 6000 logs out and throws
     * AdminPermissionsError. Unknown codes and a null resources argument return without throwing.
     */
    public void validateForSDNError(JSONObject jsonResponse, Resources resources,
                                    HashMap<String, String> map)
                throws AdminPermissionsError, SDNErrorException
    {
        String errorCode = "";
        String errorMessage = "";

        if (resources == null)
            return;
        try {
           final boolean syncError = jsonResponse.has("status");
            if (syncError) {
                errorCode = jsonResponse.getString("status");
            } else {
                final boolean sdnError = jsonResponse.has("error");
                if (sdnError) {
                    jsonResponse = jsonResponse.getJSONArray("error").getJSONObject(0);
                    errorCode = jsonResponse.getString("code");
                } else
                    errorCode = jsonResponse.has("code") ?
                            jsonResponse.getString("code") : "";
            }

            switch (errorCode) {
                case "6000":
                    errorMessage = "";
                    break;
                case "7000":
                    errorMessage = resources.getString(R.string.networkErrorMessage);
                    break;
                case "8000" :
                    errorMessage = resources.getString(R.string.apiLevelErrorMessage);
                    break;
                case "9000" :
                    errorMessage = resources.getString(R.string.systemInMaintenanceMode);
                    break;
            }
            // Logs out before throwing. If that request fails, the failure is only printed below,
            // so AdminPermissionsError is still thrown.
            if (errorCode.equals("6000"))
                logout();

            if (map != null && map.containsKey(errorCode))
                errorMessage = map.get(errorCode);

        }  catch (JSONException jsonExp) {
            // A reply of an unexpected shape, such as error holding an object instead of an array,
            // leaves errorCode empty, so the method returns without throwing.
            jsonExp.printStackTrace();
        } catch (IOException ioExp) {
            ioExp.printStackTrace();
        }
        if (!errorMessage.equals("")) {
            throw new SDNErrorException(errorMessage);
        }
        if (errorCode.equals("6000")) {
            throw new AdminPermissionsError();
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original throwable
        // escapes unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

}
