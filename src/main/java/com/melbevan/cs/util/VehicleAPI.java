/*
 * Declares what a caller can do with a user's vehicle session: read the session token, list the
 * user's vehicles, pick the active one by VIN, send lock, unlock and engine start or stop
 * commands, and log out. The active-vehicle contract pairs setVehicle with getVehicle, which
 * returns the vehicle chosen for the session. The nested Vehicle interface is a read-only view of
 * one car's fuel and charge levels, ranges, plug and charge status, and position.
 */
package com.melbevan.cs.util;

import com.melbevan.cs.exceptions.AdminPermissionsError;
import com.melbevan.cs.exceptions.AuthenticationException;
import com.melbevan.cs.exceptions.SDNErrorException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface VehicleAPI {

    /**
     * @return the token that identifies the current user session.
     */
    String getToken();

    /**
     * @return the active vehicle for the current user session.
     */
    Vehicle getVehicle() throws AdminPermissionsError, SDNErrorException, IOException, JSONException;

    /**
     * Set active vehicle
     * 
     * @param vin
     * @throws IOException, JSONException
     */
    void setVehicle(String vin) throws IOException, JSONException;

    /**
     * @return the vehicles associated with the current user session.
     */
    List<? extends Vehicle> getVehicles() throws IOException, JSONException;

    /**
     * Unlike the listing methods, the four remote commands also declare AuthenticationException
     * and SDNErrorException, so callers must handle a refused session as well as I/O and JSON
     * failures.
     */
    void lock() throws AuthenticationException, SDNErrorException, IOException, JSONException;

    void unlock() throws AuthenticationException, SDNErrorException, IOException, JSONException;

    void startEngine() throws AuthenticationException, SDNErrorException, IOException, JSONException;

    void stopEngine() throws AuthenticationException, SDNErrorException, IOException, JSONException;

    /**
     * Unlike the commands, logout returns a JSONObject and declares only IOException and
     * JSONException.
     */
    public JSONObject logout() throws IOException, JSONException;

    public interface Vehicle {

        String getVin();

        String getName();

        boolean hasGas();

        boolean hasEv();

        String getDistanceUnit();

        String getPref24Hr();

        String getBatteryDisplayType();

        float getGasPercent();

        float getEvPercent();

        float getGasDistance();

        float getEvDistance();

        String getPlugStatus();

        String getChargeStatus();

        /**
         * The method name keeps this spelling, so implementations and callers must match it
         * exactly.
         */
        float getLatitiude();

        float getLongitude();
    }

}
