// Stand-in for Apache Cordova's PluginEntry (cordova-android, not served here): a plugin's service name,
// class name and onload flag, as config.xml's <feature> or AppFacade.init() gives them.
package org.apache.cordova;

public class PluginEntry {
    public final String service;
    public final String pluginClass;
    public final boolean onload;
    public final CordovaPlugin plugin;

    public PluginEntry(String service, String pluginClass, boolean onload) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
        this.plugin = null;
    }

    public PluginEntry(String service, CordovaPlugin plugin) {
        this.service = service;
        this.pluginClass = plugin.getClass().getName();
        this.onload = false;
        this.plugin = plugin;
    }
}
