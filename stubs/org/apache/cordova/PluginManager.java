// Stand-in for Apache Cordova's PluginManager (cordova-android, not served here): the registered services
// and the exec call the page makes. A plugin is built from its PluginEntry on first use (or at once when
// onload), given cordova and the web view, initialized, then asked to execute; false, a JSONException and
// any other exception answer INVALID_ACTION, JSON_EXCEPTION and ERROR.
// exec takes its arguments in the order (service, action, rawArgs, callbackId).
package org.apache.cordova;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class PluginManager {
    private final Map<String, PluginEntry> entries = new LinkedHashMap<String, PluginEntry>();
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
    private final CordovaWebView webView;
    private final CordovaInterface cordova;

    public PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
    }

    public void addService(PluginEntry entry) {
        synchronized (this) {
            entries.put(entry.service, entry);
            plugins.remove(entry.service);
        }
        if (entry.plugin != null) {
            register(entry.service, entry.plugin);
        } else if (entry.onload) {
            getPlugin(entry.service);
        }
    }

    public void addService(String service, String className) {
        addService(new PluginEntry(service, className, false));
    }

    /** The plugin of a service, built on first use; null when the service is unknown or cannot be built. */
    public CordovaPlugin getPlugin(String service) {
        PluginEntry entry;
        synchronized (this) {
            CordovaPlugin plugin = plugins.get(service);
            if (plugin != null) {
                return plugin;
            }
            entry = entries.get(service);
        }
        if (entry == null) {
            return null;
        }
        CordovaPlugin plugin = entry.plugin;
        if (plugin == null) {
            try {
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                return null;
            }
        }
        register(service, plugin);
        return plugin;
    }

    private void register(String service, CordovaPlugin plugin) {
        synchronized (this) {
            plugins.put(service, plugin);
        }
        plugin.privateInitialize(cordova, webView);
    }

    /**
     * What the page's cordova.exec reaches. The returned context holds the result once the plugin sends
     * it (at once, or later from another thread); it also goes to the web view.
     */
    public CallbackContext exec(String service, String action, String rawArgs, String callbackId) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return callbackContext;
        }
        try {
            if (!plugin.execute(action, rawArgs, callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
        return callbackContext;
    }
}
