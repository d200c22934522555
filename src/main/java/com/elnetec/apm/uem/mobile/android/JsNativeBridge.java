package com.elnetec.apm.uem.mobile.android;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.util.text.builder.HtmlTextFormatter;

import com.elnetec.apm.uem.mobile.android.intf.UemActionListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Provides Javascript bindings to UemAction and ElnetecUEM. The available methods
 * mirror public methods of these classes.
 */
public final class JsNativeBridge implements UemActionListener {

    public static final String LOGTAG = HtmlTextFormatter.concat(new StringBuilder(), Global.LOG_PREFIX, JsNativeBridge.class);

    /**
     * Shared instance. Constructing it registers it as an action listener, so onLeaveAction keeps
     * actionMap in step with actions that are left by any path.
     */
    public static JsNativeBridge theInstance = new JsNativeBridge();

    /**
     * Weak keys let a registered WebView still be garbage collected. The value only marks that the
     * view was registered.
     */
    public WeakHashMap<WebView, Boolean> webViewMap = new WeakHashMap<WebView, Boolean>();

    /**
     * Insertion order matters: setRequestCookieForAction falls back to the most recently added
     * entry still present. An id that is put again replaces the earlier action.
     */
    public Map<String, UemAction> actionMap = Collections.synchronizedMap(new LinkedHashMap<String, UemAction>());

    /**
     * Id of the action the web server agent cookie was last written for. It is reset to null
     * whenever the cookie is overwritten with null.
     */
    public String wsAgentCookieActionId = null;

    public JsNativeBridge() {
        UemAction.registerActionListener(this);
    }

    private String addToMap(UemAction uemAction) {
        String actionId = getActionId(uemAction);
        actionMap.put(actionId, uemAction);
        return actionId;
    }

    private String getActionId(UemAction uemAction) {
        // Example: name "Login" with hash 12345 gives "Login.12345". addToMap and onLeaveAction
        // must build the id the same way, or left actions stay in the map.
        return uemAction.getName() + "." + uemAction.hashCode();
    }
    
    public static JsNativeBridge getInstance() {
        return theInstance;
    }

    private void invalidateCookie() {
        // Override the former cookie with an invalid one
        CookieCreator.setDtCookieForWsAgent(null, AdkSettings.getInstance().getmUrl(), null);
        wsAgentCookieActionId = null;
    }

    /**
     * This method is called by the Javascript code to enter an action.
     * 
     * @param actionName
     *            the name of the action
     * @return the id of the new action
     */
    @JavascriptInterface
    public String enterAction(String actionName) {
        return addToMap(ElnetecUEM.enterAction(actionName));
    }

    /**
     * If the parent id is unknown, the error is only logged. The new action is still entered, with
     * a null parent.
     */
    @JavascriptInterface
    public String enterAction(String actionName, String parentActionId) {
        UemAction uemAction = actionMap.get(parentActionId);
        if (uemAction == null) {
            Utility.zlogE(LOGTAG, String.format("Parent action with id=%s does not exist", parentActionId));
        }

        return addToMap(ElnetecUEM.enterAction(actionName, uemAction));
    }

    /**
     * Flush the collected events
     */
    @JavascriptInterface
    public void flushEvents() {
        ElnetecUEM.flushEvents();
    }

    /**
     * Get the tag used for correlation
     */
    @JavascriptInterface
    public String getRequestTag(String actionId) {
        UemAction uemAction = actionMap.get(actionId);
        // A null or unknown id falls back to the request tag that is not bound to an action.
        return uemAction == null ? Core.getRequestTag() : Core.getRequestTag(uemAction.getTagId());
    }

    /**
     * Leave the action with the given id
     */
    @JavascriptInterface
    public int leaveAction(String actionId) {
        // The entry is removed before leaving, so the onLeaveAction callback finds nothing more to
        // remove. Unknown ids return -4.
        UemAction uemAction = actionMap.remove(actionId);
        return uemAction != null ? uemAction.leaveAction() : -4;
    }

    @Override
    public void onLeaveAction(UemAction uemAction) {
        // This also runs for actions left outside this bridge. Their entry is dropped, and the
        // cookie is cleared if it belonged to them.
        String actionId = getActionId(uemAction);
        actionMap.remove(actionId);

        // Invalidate the cookie for the web server agent if the current action is the one
        // associated with the cookie
        if (wsAgentCookieActionId != null && wsAgentCookieActionId.equals(actionId)) {
            CookieCreator.setDtCookieForWsAgent(null, AdkSettings.getInstance().getmUrl(), null);
            wsAgentCookieActionId = null;
        }
    }

    /**
     * Registers a ready web view so that if needed we can manipulate it then.
     * 
     * @param view
     *            the WebView to register
     */
    @SuppressLint("SetJavaScriptEnabled")
    public boolean registerWebView(WebView view) {
        boolean successful = false;
        if (null == view) {
            return successful;
        }

        // Registration is idempotent: a view seen before returns true without adding the interface
        // again.
        Boolean visit = webViewMap.get(view);
        if (visit != null) {
            return true; // already registered
        }

        // The prefix check covers every 2.3.x release. Such views are rejected without enabling
        // JavaScript.
        if (Build.VERSION.RELEASE.startsWith("2.3")) {
            // broken javascript-interface
            Utility.zlogE(LOGTAG, "WebView not registered due to broken javascript-interface on Android");
            return false;
        }

        view.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach this object under the name "CpwrUemAndroidADK". The shared instance
        // is exposed, not necessarily this one.
        view.addJavascriptInterface(getInstance(), "CpwrUemAndroidADK");

        webViewMap.put(view, true);
        successful = true;

        if (Global.DEBUG) {
            Utility.zlogD(LOGTAG, "WebView is registered");
        }
        return successful;
    }

    /**
     * Report error of type integer
     * 
     * @param key
     *            the error name
     * @param value
     *            the error code
     */
    @JavascriptInterface
    public int reportErrorInteger(String key, int value) {
        return reportErrorInteger(key, value, null);
    }

    /**
     * Unlike the other report methods, a null or unknown owner id does not return -4. The error is
     * reported globally instead.
     */
    @JavascriptInterface
    public int reportErrorInteger(String key, int value, String ownerActionId) {
        UemAction uemAction = actionMap.get(ownerActionId);
        return uemAction != null ? uemAction.reportError(key, value) :
            ElnetecUEM.reportError(key, value);
    }

    @JavascriptInterface
    public int reportEvent(String eventName, String ownerActionId) {
        UemAction uemAction = actionMap.get(ownerActionId);
        return uemAction != null ? uemAction.reportEvent(eventName) : -4;
    }

    /**
     * Report the value of type double
     * 
     * @param key
     *            the value name
     * @param value
     *            the value
     * @param ownerActionId
     *            the id of the owning action
     */
    @JavascriptInterface
    public int reportValueDouble(String key, double value, String ownerActionId) {
        UemAction uemAction = actionMap.get(ownerActionId);
        return uemAction != null ? uemAction.reportValue(key, value) : -4;
    }

    /**
     * Report the value of type integer
     * 
     * @param key
     *            the value name
     * @param value
     *            the value
     * @param ownerActionId
     *            the id of the owning action
     */
    @JavascriptInterface
    public int reportValueInteger(String key, int value, String ownerActionId) {
        UemAction uemAction = actionMap.get(ownerActionId);
        return uemAction != null ? uemAction.reportValue(key, value) : -4;
    }

    /**
     * Report the value of type string
     * 
     * @param key
     *            the value name
     * @param value
     *            the value
     * @param ownerActionId
     *            the id of the owning action
     */
    @JavascriptInterface
    public int reportValueString(String key, String value, String ownerActionId) {
        UemAction uemAction = actionMap.get(ownerActionId);
        return uemAction != null ? uemAction.reportValue(key, value) : -4;
    }

    /**
     * Set the GPS Location
     * 
     * @param longitude
     *            the longitude
     * @param latitude
     *            the latitude
     */
    @JavascriptInterface
    public int setGpsLocation(double longitude, double latitude) {
        // Only longitude and latitude are set on a location with provider name "gps".
        Location location = new Location("gps");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return ElnetecUEM.setGpsLocation(location);
    }

    /**
     * Set a cookie for correlation with the web server
     */
    @JavascriptInterface
    public int setRequestCookieForAction(String actionId) {
        // Any capture status other than 2 clears the cookie and is returned unchanged.
        int statusCode = ElnetecUEM.uemCaptureStatus();
        if (statusCode != 2) {
            // Invalidate the cookie
            invalidateCookie();
            return statusCode;
        }

        UemAction uemAction = actionMap.get(actionId);

        // If no action is found for the id, use the last action in the map
        if (uemAction == null) {
            if (Global.DEBUG) Utility.zlogD(LOGTAG, "No action found for actionId=" + actionId);
            // Picks the last key in LinkedHashMap insertion order, i.e. the newest action not yet
            // left.
            Object[] actionIds = actionMap.keySet().toArray();
            if (actionIds.length > 0) {
                actionId = (String) actionIds[actionIds.length - 1];
                uemAction = actionMap.get(actionId);
            }
        }

        if (uemAction == null) {
            if (Global.DEBUG) Utility.zlogD(LOGTAG, "An action is needed for this operation but none were found");
            invalidateCookie();
            return -4;
        }

        // When the fallback action was chosen, actionId is its id, so the cookie carries its tag
        // and leaving it invalidates the cookie.
        wsAgentCookieActionId = actionId;
        // ";" separates cookie attributes, so it is replaced. For example, "a;b" becomes "a_b".
        String cookieValue = getRequestTag(actionId).replaceAll(";", "_");

        if (Global.DEBUG) {
            Utility.zlogD(LOGTAG, String.format(
                    "Cookie for web server agent using %s from action %s", cookieValue, uemAction.getName() ) );
        }

        // Write the cookie
        CookieCreator.setDtCookieForWsAgent(null, AdkSettings.getInstance().getmUrl(), cookieValue);
        return statusCode;
    }
}
