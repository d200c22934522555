/*
 * Holds shared constants plus two mutable static settings for logging.
 */
package com.elnetec.apm.uem.mobile.android;

public class Global {

    /**
     * Not final, but EventLoopThread copies it into its TAG when that class loads, so a later
     * change does not reach that tag.
     */
    public static String LOG_PREFIX = "uem";
    public static final String CHAR_SET_NAME = "UTF-8";
    public static final boolean GPS_SUPPORT = false;
    /**
     * EventLoopThread reads this at each log call, so switching it at runtime affects later
     * messages only.
     */
    public static boolean DEBUG = false;
    public static final int API_VERSION_HONEYCOMB_MR2 = 13;
    public static final int API_VERSION_JELLY_BEAN = 16;
    public static final String HTTPS = "https";
    public static final String HTTP = "http";
    public static final String SLASH = "/";
    public static final String COLON = ":"; 
    public static final String EQUAL = "="; 
    public static final String EMPTY_STRING = "";
    public static final String CPWR_FreeAccountId = "CPWR_FreeAccountId";
    public static final String CPWR_LastStartupUrl = "CPWR_LastStartupUrl";
    public static final String CPWR_PremiumEditionUrl = "CPWR_PremiumEditionUrl";
    public static final String CPWR_DiagMode = "CPWR_DiagMode";
    public static final String CPWR_PremiumEditionExpireDate = "CPWR_PremiumEditionExpireDate";

}
