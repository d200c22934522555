package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class is responsible for adding a cookie to the device
 */
public final class CookieCreator {

	public static final String LOGTAG = Global.LOG_PREFIX + CookieCreator.class;
	
	public static final String UNDERSCORE = "_";
	public static final String COOKIE_NAME_JSA = "dtAdk";
	public static final String COOKIE_NAME_WSA = "dtAdkTag"; 

	/**
	 * Retrieves the application cookie manager. Creates a CookieSyncManager
	 * 
	 * @param context - activity context
	 * @return - Cookie Manager, or null if no CookieSyncManager is available
	 */
	public static CookieManager getCookieMgr(Context context) {

		// CookieSyncManager is created only when a context is given; without an earlier instance,
		// getInstance below throws and null is returned.
		if (context != null)
			CookieSyncManager.createInstance(context);

		try {
			CookieSyncManager.getInstance();
		} 
		catch (Exception e) {
			return null;
		}

		// Cookie acceptance is switched on for the whole process if it was off, otherwise the
		// setCookie calls would have no effect.
		if (!CookieManager.getInstance().acceptCookie())
			CookieManager.getInstance().setAcceptCookie(true);

		return CookieManager.getInstance();
	}

	/**
	 * Makes a name value pair of two strings.
	 * 
	 * The value is URL-encoded; if encoding fails, the failure is logged and the raw value is used.
	 * 
	 * @param name the cookie name
	 * @param value the cookie value
	 * @return "name=value" when value is valid, "name=" when value is null
	 */
	public static String makeCookie(String name, String value) {
		// Example: ("dtAdk", "a b") gives "dtAdk=a+b"; a null value gives "dtAdk=".
		String set = name + "=";

        // Append value
		if (value != null) {
			set += utf8Encode(value);
		}
		return set;
	}

	/**
	 * If UTF-8 is unsupported, the input is returned unencoded, so callers always get a value
	 * back.
	 */
	public static String utf8Encode(String value) {
		try {
			value = URLEncoder.encode(value, "UTF-8");
		} 
		catch(UnsupportedEncodingException uee){
			Utility.zlogW(LOGTAG, "unable to UTF-8 encode cookie: " + uee.getMessage());
		}

		return value;
	}

	/**
	 * Saves the actual cookie value for the application for the specified service URI
	 * 
	 * @param context the application context
	 * @param uri access uri
	 * @param cookie the cookie to set
	 */
	public static void setCookie(Context context, String uri, String cookie) {

		CookieManager cMgr = getCookieMgr(context);

		if (cMgr == null) {
			if (Global.DEBUG) Utility.zlogD(LOGTAG, "Can\'t get a CookieManager");
			return;
		}

		if (Global.DEBUG)
			Utility.zlogD(LOGTAG, String.format("acceptCookie:%s cookie:%s", Boolean.valueOf(cMgr.acceptCookie()), cookie));

		cMgr.setCookie(uri, cookie);
		// Flushes the in-memory cookie store so the new cookie is persisted.
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Sets the cookie with actual cookie value for JS Agent
	 * 
	 * @param context the application context
	 * @param visitorId the visitor id
	 * @param sessionId the session id
	 * @param agentId the agent id
	 * @param beacon the beacon URL
	 */
	public static void setDtCookieForJsAgent(Context context, long visitorId, long sessionId, String agentId, String beacon) {
		// Example: visitorId 5, sessionId 7, agentId "ab" gives "dtAdk=5_7_ab_m"; URLEncoder leaves
		// '_' as is.
		String cookie = String.valueOf(visitorId) + UNDERSCORE;
		cookie += String.valueOf(sessionId) + UNDERSCORE;       
		cookie += agentId + "_m";
		cookie = makeCookie(COOKIE_NAME_JSA, cookie);
		setCookie(context, beacon, cookie);
	}

	/**
	 * Sets the cookie with actual cookie value for WS Agent
	 * 
	 * @param context the application context
	 * @param beacon the beacon URL
	 * @param tag tag value, may be null
	 */
	public static void setDtCookieForWsAgent(Context context, String beacon, String tag) {
		String cookie = null;
		try {
			cookie = makeCookie(COOKIE_NAME_WSA, tag);

			// If the tag was not provided, then 
			// look for an existing Tag cookie and retrieve the tag value so 
			// that we don't accidentally wipe out the cookie.

			if (tag == null) {
				CookieManager cMgr = getCookieMgr(context);
				String existingCookie = cMgr.getCookie(beacon);
				// Existing cookie may contain multiple cookies.
				// We need to parse for the specific cookie value.
				if (existingCookie != null && existingCookie.contains(COOKIE_NAME_WSA)) {
					// Relies on getCookie joining cookies with "; ".
					String[] cookieParts = existingCookie.split("; "); // note the space after ';'
					for (String part : cookieParts) {
						if (part.startsWith(COOKIE_NAME_WSA)) {
							// Keeps everything before the last underscore and sets the last field
							// to "0", e.g. "dtAdkTag=x_3" becomes "dtAdkTag=x_0". Without an
							// underscore, "dtAdkTag=" is set.
							int i = part.lastIndexOf(UNDERSCORE);
							if (i > 0)
								cookie = part.substring(0, i) + UNDERSCORE + "0";
							break;
						}
					}
				}
			}
			setCookie(context, beacon, cookie);
		} 
		catch (Exception e) {
			// Any exception is only logged; no cookie is set in that case.
			Utility.zlogE(LOGTAG, "Failed to set cookie for ws agent", e);
		}
	}

}
