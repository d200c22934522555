package com.elnetec.apm.uem.mobile.android.comm;

import java.security.KeyStore;

/**
 * Common Http constants shared between all realizations of the comm layer
 *
 */
public class HttpConstants {
	
    public static final int HTTP_RC_500 = 500;


    // support for https
    public static boolean bGHttps = false;
    public static boolean bGHttpsAnyCert = false;
    public static KeyStore mKeyStore = null;

    // comm error recovery support
    public static boolean bGCommIoErr = false;
    public static int iCommTimeout = 300;
    public static final boolean SYNC_MSG = true;
    public static final String RESPONSE_ID = "RESPONSE_ID";

    public static final String RESPONSE = "RESPONSE";
    public static final String RESPONSE_SUCCESS = "RESPONSE_SUCCESS";
    public static final String MAKRO_NOW = "__tsNow__";

    // Cookie sent with requests of premium sessions
    public static final String COOKIE = "Cookie";
    public static String CookieString = null;

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String MIME_APP_ZIP = "application/zip";

}
