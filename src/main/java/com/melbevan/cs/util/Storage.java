package com.melbevan.cs.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over one private SharedPreferences file named STORE_NAME. Every setter uses
 * apply(), so later reads in this process see the value at once while the disk write happens in
 * the background.
 */
public class Storage {

    public static final String TAG = "PREFS";
    public static final String STORE_NAME = "FORD_WEAR";
    public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    public static final String IS_PERSISTENT_LOGIN = "IS_PERSISTENT_LOGIN";
    public static final String HAS_EV_RING = "HAS_EV_RING";
    public static final String HAS_GPS_ACCESS = "HAS_GPS_ACCESS";
    public static final String HAS_REMOTE_COMMANDS_ACCESS = "HAS_REMOTE_COMMANDS_ACCESS";
    public static final String IS_EUROPE = "IS_EUROPE";
    public static final String GUEST_MODE = "GUEST_MODE";
    public static final String UNITSOFMEASURE = "UNITSOFMEASURE";
    public static final String LOCALE = "LOCALE";
    public static final String PENDING_AUTH = "PENDING_AUTH";
    public static final String ACTIVE_VEHICLE = "ACTIVE_VEHICLE";
    public static final String TOKEN = "TOKEN";
    public static final String REMOTE_ADDRESS = "REMOTE_ADDRESS";
    public static final String MOBILE_NUM = "MOBILE_NUM";
    public static final String GOOGLE_ANALYTICS_ID = "GOOGLE_ANALYTICS_ID";
    public final SharedPreferences preferences;

    public static final String DEFAULT_LOCALE = "en_US";

    /**
     * Every instance opens the same named file, so separate Storage objects share one set of
     * values.
     */
    public Storage(final Context context) {
        preferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, not just session data. Afterwards each getter returns its default: the
     * locale becomes DEFAULT_LOCALE, and GPS and remote-command access read as true.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }

    public String getEmailAddress() {
        return preferences.getString(EMAIL_ADDRESS, null);
    }

    public void setEmailAddress(final String emailAddress) {
        preferences.edit().putString(EMAIL_ADDRESS, emailAddress).apply();
    }

    /**
     * Get persistent login flag
     * 
     * @return boolean
     */
    public boolean isPersistentLogin() {
        // Reads false when never stored.
        return preferences.getBoolean(IS_PERSISTENT_LOGIN, false);
    }

    /**
     * Set persistent login flag
     * 
     * @param loginFlag
     */
    public void setIsPersistentLogin(final Boolean loginFlag) {
        // loginFlag must not be null, since it is unboxed to a primitive boolean. The same holds
        // for setHasEvRing and setIsEurope.
        preferences.edit().putBoolean(IS_PERSISTENT_LOGIN, loginFlag).apply();
    }

    /**
     * Get hasGPSAccess flag
     * 
     * @return boolean
     */
    public boolean getHasGPSAccess() {
        // Defaults to true when never stored, unlike most other flags here.
        return preferences.getBoolean(HAS_GPS_ACCESS, true);
    }
    
    /**
     * Get Google Analytics ID
     * @return String
     */
    public String getGoogleAnalyticsId() {
        // Returns an empty string, not null, when no ID is stored.
        return preferences.getString(GOOGLE_ANALYTICS_ID, "");
    }
    
    /**
     * set the Google Analytics ID
     */
    public void setGoogleAnalyticsId(String gaId) {
        preferences.edit().putString(GOOGLE_ANALYTICS_ID, gaId).apply();
    }

    /**
     * Set hasGPSAccess flag
     * 
     * @param flag
     */
    public void setHasGPSAccess(boolean flag) {
        preferences.edit().putBoolean(HAS_GPS_ACCESS, flag).apply();
    }

    /**
     * Get HasRemoteCommandsAccess flag
     * 
     * @return boolean
     */
    public boolean getHasRemoteCommandsAccess() {
        return preferences.getBoolean(HAS_REMOTE_COMMANDS_ACCESS, true);
    }

    /**
     * Set HasRemoteCommandsAccess flag
     * 
     * @param flag
     */
    public void setHasRemoteCommandsAccess(boolean flag) {
        preferences.edit().putBoolean(HAS_REMOTE_COMMANDS_ACCESS, flag).apply();
    }

    /**
     * Get unitsOfMeasure
     * 
     * @return String
     */
    public String getUnitsOfMeasure() {
        // Returns null when never stored, so callers must handle a missing unit.
        return preferences.getString(UNITSOFMEASURE, null);
    }

    /**
     * Set unitsOfMeasure value
     * 
     * @param value
     */
    public void setUnitsOfMeasure(String value) {
        preferences.edit().putString(UNITSOFMEASURE, value).apply();
    }

    /**
     * Get hasEvRing
     * 
     * @return Boolean
     */
    public Boolean hasEvRing() {
        // Boxed return, but never null, because getBoolean yields a primitive.
        return preferences.getBoolean(HAS_EV_RING, false);
    }

    /**
     * Set hasEvRing
     * 
     * @param value
     */
    public void setHasEvRing(Boolean value) {
        preferences.edit().putBoolean(HAS_EV_RING, value).apply();
    }

    /**
     * Get isEurope
     * 
     * @return Boolean
     */
    public Boolean getIsEurope() {
        return preferences.getBoolean(IS_EUROPE, false);
    }

    /**
     * Set isEurope value
     * 
     * @param value
     *            true if is Europe, false otherwise
     * 
     */
    public void setIsEurope(Boolean value) {
        preferences.edit().putBoolean(IS_EUROPE, value).apply();
    }

    /**
     * Get guestMode
     * 
     * @return boolean
     */
    public boolean getGuestMode() {
        return preferences.getBoolean(GUEST_MODE, false);
    }

    /**
     * Set guestMode value
     * 
     * @param value
     */
    public void setGuestMode(boolean value) {
        preferences.edit().putBoolean(GUEST_MODE, value).apply();
    }

    /**
     * Get locale
     * 
     * @return String
     */
    public String getLocale() {
        // Falls back to DEFAULT_LOCALE. Passing null to setLocale removes the key, so this
        // fallback applies again.
        return preferences.getString(LOCALE, DEFAULT_LOCALE);
    }

    /**
     * Set locale value
     * 
     * @param locale
     */
    public void setLocale(String locale) {
        preferences.edit().putString(LOCALE, locale).apply();
    }

    /**
     * Get pendingAuth
     * 
     * @return int
     */
    public int getPendingAuth() {
        // Reads 0 when nothing is pending or the key was cleared.
        return preferences.getInt(PENDING_AUTH, 0);
    }

    /**
     * Set pendingAuth value
     * 
     * @param pendingAuth
     */
    public void setPendingAuth(int pendingAuth) {
        preferences.edit().putInt(PENDING_AUTH, pendingAuth).apply();
    }

    /**
     * Get Active vehicle as json
     * 
     * @return String
     */
    public String getActiveVehicleJson() {
        // Returns an empty string rather than null when no vehicle is stored, so parse it only if
        // it is non-empty.
        return preferences.getString(ACTIVE_VEHICLE, "");
    }

    /**
     * Set active vehicle from json
     * 
     * @param vehicle
     */
    public void setActiveVehicleFromJson(String vehicle) {
        preferences.edit().putString(ACTIVE_VEHICLE, vehicle).apply();
    }

    /**
     * Get Token
     * 
     * @return String
     */
    public String getToken() {
        // Returns null when no token is stored.
        return preferences.getString(TOKEN, null);
    }

    /**
     * Set Token
     * 
     * @param token
     */
    public void setToken(String token) {
        preferences.edit().putString(TOKEN, token).apply();
    }

    /**
     * Get RemoteAddress
     * 
     * @return String
     */
    public String getRemoteAddress() {
        return preferences.getString(REMOTE_ADDRESS, null);
    }

    /**
     * Set RemoteAddress
     * 
     * @param address
     */
    public void setRemoteAddress(String address) {
        preferences.edit().putString(REMOTE_ADDRESS, address).apply();
    }

    /**
     * Get MobileNumber
     * 
     * @return String
     */
    public String getMobileNumber() {
        // Returns an empty string rather than null when absent.
        return preferences.getString(MOBILE_NUM, "");
    }

    /**
     * Set MobileNumber
     * 
     * @param num
     */
    public void setMobileNumber(String num) {
        preferences.edit().putString(MOBILE_NUM, num).apply();
    }
}
