/*
 * Connects Cordova JavaScript calls to the ElnetecUEM monitoring agent: `execute` picks a branch
 * from the action name and reads its arguments by position from the JSON array. Started user
 * actions and web request timings are kept in maps under the decimal string of the object's
 * `hashCode`. That key is handed back to JavaScript, so later calls can find the same object.
 * Finished entries are only queued in the remove lists and leave the maps when "purge" runs.
 * `initialize` must run first: it sets `store`, which every started action uses, and it starts the
 * agent only when the manifest metadata enables it and supplies both names.
 */
package com.accenture.cordova.Dynatrace;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.core.AppFacade;

import com.elnetec.apm.uem.mobile.android.ElnetecUEM;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.UemAction;
import com.elnetec.apm.uem.mobile.android.WebRequestTiming;
import com.melbevan.cs.util.Storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.message.BasicHttpRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dynatrace extends CordovaPlugin {

	// User Preferences (all)
	public static final String PREFS_NAME = "com.melbevan.MLM2.Preferences";

	/**
	 * Started `UemAction` objects keyed by `Integer.toString(hashCode())`; for example a hash of
	 * 12345 is stored and returned as "12345". An equal key replaces the earlier entry.
	 */
	public HashMap<String, Object> items = new HashMap<String, Object>();
	public HashMap<String, Object> timings = new HashMap<String, Object>();

	/**
	 * Keys of finished actions and timings wait here until "purge"; until then the map entry can
	 * still be looked up by its key.
	 */
	public ArrayList<String> itemsToRemove = new ArrayList<String>();
	public ArrayList<String> timingsToRemove = new ArrayList<String>();

	/**
	 * Last value passed to "toggleMaintenanceMode", kept so that only a change from off to on is
	 * reported.
	 */
	public boolean maintMode = false;
	public Context context = null;
	public Storage store = null;

	/**
	 * Returns false only for an unrecognised action name; recognised actions return true and
	 * report their own failures through `callbackContext.error`.
	 */
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		// Drops every queued key from its map and then empties the queue; this branch sends no
		// result to the callback.
		if (action.equals("purge")) {
			for (int i = 0; i < this.itemsToRemove.size(); i++) {
				String key = this.itemsToRemove.get(i);
				this.items.remove(key);
			}

			itemsToRemove.clear();

			for (int i = 0; i < this.timingsToRemove.size(); i++) {
				String key = this.timingsToRemove.get(i);
				this.timings.remove(key);
			}

			timingsToRemove.clear();
		} else if (action.equals("getTagForRequest")) {
			String url = data.getString(0);
			String requestTag = ElnetecUEM.getRequestTag();
			
			// The agent's request tag is returned to JavaScript inside an object under
			// "headerValue".
			JSONObject obj = new JSONObject();
			obj.put("headerValue", requestTag);
			callbackContext.success(obj);
		} else if (action.equals("startAction")) {
			String actionName = data.getString(0);
			UemAction uemAction = UemAction.enterAction(actionName);
			// Each action started here also carries the email address from `store`, which is null
			// until `initialize` has run.
			uemAction.reportValue("emailaddress", store.getEmailAddress());

			String key = Integer.toString(uemAction.hashCode());
			this.items.put(key, uemAction);

			callbackContext.success(key);
		} else if (action.equals("startActionAndReportValue")) {
			String actionName = data.getString(0);
			String identifier = data.getString(1);
			String parameterName = data.getString(2);

			UemAction uemAction = UemAction.enterAction(actionName);
			uemAction.reportValue(identifier, parameterName);
			uemAction.reportValue("emailaddress", store.getEmailAddress());

			String key = Integer.toString(uemAction.hashCode());
			this.items.put(key, uemAction);

			callbackContext.success(key);
		} else if (action.equals("logAlert")) {
			String session = data.getString(0);
			String alertType = data.getString(1);
			String message = data.getString(2);

			// Alert and DRX mode events are entered and left at once and never stored, so they
			// need no key and send no callback result.
			UemAction uemAction = UemAction.enterAction("ALERT");
			uemAction.reportValue("ALERT", alertType);
			uemAction.reportValue("SESSION", session);
			uemAction.reportValue("MSG", message);
			uemAction.leaveAction();

			return true;
		} else if (action.equals("logDRXMode")) {
			UemAction uemAction = UemAction.enterAction("DRXMODE");
			uemAction.reportValue("DRXMODE", "YES");

			String vin = data.getString(0);
			String cmd = data.getString(1);
			String session = data.getString(2);

			uemAction.reportValue("VIN", vin);
			uemAction.reportValue("CMD", cmd);
			uemAction.reportValue("SESSION", session);
			uemAction.leaveAction();

			return true;
		} else if (action.equals("toggleMaintenanceMode")) {
			// Index 1 (the session) is read only on a change from off to on; otherwise a
			// one-element array is enough.
			boolean newMaint = data.getBoolean(0);

			// we only want to do this when we go from no maintenance to
			// maintenance mode
			if (this.maintMode == false && newMaint == true) {
				UemAction uemAction = UemAction.enterAction("MAINT_MODE");
				uemAction.reportValue("MAINT", "YES");
				uemAction.reportValue("SESSION", data.getString(1));
				uemAction.leaveAction();
			}

			this.maintMode = newMaint;
			return true;
		} else if (action.equals("leaveAction")) {
			String actionName = data.getString(0);
			// An unknown key gives an error, yet the method still returns true because the action
			// name itself was recognised.
			if (this.items.containsKey(actionName) == false) {
				callbackContext.error("Action not found");
				return true;
			}

			UemAction uemAction = (UemAction) this.items.get(actionName);

			uemAction.leaveAction();

			// The action is queued rather than removed, so its key stays valid until the next
			// "purge".
			this.itemsToRemove.add(actionName);

			callbackContext.success();
		} else if (action.equals("startWebTimingRequest")) {
			String url = data.getString(0);
			String tag = data.getString(1);

			// The request exists only to carry the tag in the "x-dynaTrace" header to the agent's
			// timing factory; nothing sends it.
			BasicHttpRequest request = new BasicHttpRequest("POST", url);
			request.addHeader("x-dynaTrace", tag);

			WebRequestTiming webRequest = ElnetecUEM
					.getWebRequestTiming(request);

			webRequest.startWebRequestTiming();

			String key = Integer.toString(webRequest.hashCode());
			this.timings.put(key, webRequest);
			callbackContext.success(key);
		} else if (action.equals("stopWebTimingRequest")) {
			String actionName = data.getString(0);
			String tag = data.getString(1);

			if (actionName != null) {
				if (this.timings.containsKey(actionName) == false) {
					callbackContext.error("No Timing Found");
					return true;
				}
			}

			WebRequestTiming uemTiming = (WebRequestTiming) this.timings
					.get(actionName);

			uemTiming.stopWebRequestTiming();

			// Queued for removal on the next "purge", just like finished actions.
			this.timingsToRemove.add(actionName);

			callbackContext.success("Success");
		} else if (action.equals("reportValueWithNameForAction")) {
			String actionName = data.getString(0);
			String parameterName = data.getString(1);
			String value = data.getString(2);

			if (actionName != null) {
				if (this.items.containsKey(actionName) == false) {
					callbackContext.error("Action not found");
					return true;
				}
			}

			UemAction uemAction = (UemAction) this.items.get(actionName);

			uemAction.reportValue(parameterName, value);

			callbackContext.success();
		} else if (action.equals("reportValueThenLeaveAction")) {
			String actionName = data.getString(0);
			String parameterKey = data.getString(1);
			String value = data.getString(2);

			if (this.items.containsKey(actionName) == false) {
				callbackContext.error("Action not found");
				return true;
			}

			UemAction uemAction = (UemAction) this.items.get(actionName);

			// With the key "PARAMS" (any case), index 2 is parsed as a JSON object and its string
			// members are reported; for {"a":"1","password":"x","n":2} only a=1 is sent.
			if (parameterKey.compareToIgnoreCase("PARAMS") == 0) {
				processDictionary(uemAction,
						new JSONObject(data.getString(2)));
			} else {
				uemAction.reportValue(parameterKey, value);
			}
			uemAction.leaveAction();

			this.itemsToRemove.add(actionName);

			callbackContext.success();
		} else if (action.equals("reportErrorWithNameAction")) {
			String actionName = data.getString(0);
			// This action reads the name from index 1 and the code from index 2, while
			// "reportErrorWithName" reads the code from index 0 and the name from index 1.
			Integer errorCode = data.getInt(2);
			String errorName = data.getString(1);

			if (actionName != null) {
				if (this.items.containsKey(actionName) == false) {
					callbackContext.error("Action not found");
					return true;
				}
			}

			UemAction uemAction = (UemAction) this.items.get(actionName);
			uemAction.reportError(errorName, errorCode);

			callbackContext.success();
		} else if (action.equals("reportErrorWithName")) {
			Integer errorCode = data.getInt(0);
			String errorName = data.getString(1);

			ElnetecUEM.reportError(errorName, errorCode);

			callbackContext.success("Success");
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Reports each string-valued member of `dict` on `action`, skipping any key equal to
	 * "password" in any case and ignoring non-string values.
	 */
	private void processDictionary(UemAction action, JSONObject dict) {
		Iterator<?> keys = dict.keys();

		while (keys.hasNext()) {
			String key = (String) keys.next();
			try {
				// password values are never reported
				if (key.equalsIgnoreCase("password")) {
					continue;
				}

				if (dict.get(key) instanceof String) {
					action.reportValue(key, (String) dict.get(key));
				}
			} catch (JSONException e) {
				// A JSON error stops the loop, so keys after the failing one are not reported.
				break;
			}
		}
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// The application context is kept rather than the activity, so the stored reference is not
		// tied to one activity's lifetime.
		this.context = cordova.getActivity().getApplicationContext();
		this.store = new Storage(AppFacade.getInstance());
		ApplicationInfo ai = null;

		try {
			ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
			// Without package info the agent is never started, and the fields keep their initial
			// empty collections.
			return;
		}

		Global.DEBUG = true;

		// The metadata value is cast to `Boolean`, so a value of another type throws here; a
		// missing value gives null and returns below.
		Boolean usingUEM = (Boolean) ai.metaData
				.get("isUEMEnabled");

		if (usingUEM == null) {
			return;
		}

		if (usingUEM.booleanValue() == false) {
			return;
		}

		String profile_name = (String) ai.metaData.get("AppName");
		String uemURL = (String) ai.metaData.get("UEMURL");

		if (profile_name == null || uemURL == null) {
			return;
		}

		ElnetecUEM.startup(this.context, profile_name, uemURL, true, null);
		

		// Fresh ones once the agent has started; a return above keeps the empty ones the fields
		// start with, so the actions still answer.
		this.items = new HashMap<String, Object>();
		this.itemsToRemove = new ArrayList<String>();
		this.timingsToRemove = new ArrayList<String>();
		this.timings = new HashMap<String, Object>();
	}
}
