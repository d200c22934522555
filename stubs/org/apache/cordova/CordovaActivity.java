// Stand-in for Apache Cordova's CordovaActivity (cordova-android, not served here): the activity that shows
// the web app. onCreate reads res/xml/config.xml (<content src> gives launchUrl, each <feature> with its
// android-package param a plugin entry); init() makes appView with those plugins; loadUrl shows a page.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import org.apache.cordova.engine.SystemWebView;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class CordovaActivity extends Activity {
    public static String TAG = "CordovaActivity";

    public CordovaWebView appView;
    public String launchUrl = "file:///android_asset/www/index.html";
    public final List<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
    }

    /**
     * Reads only the <content>, <feature> and <param> tags and keeps no preferences. Cordova's
     * config parser also loads <preference> entries into the activity's preferences, and this stub
     * ignores them.
     */
    protected void loadConfig() {
        pluginEntries.clear();
        int id = getResources().getIdentifier("config", "xml", getPackageName());
        if (id == 0) {
            return;
        }
        XmlResourceParser xml = getResources().getXml(id);
        try {
            String service = null;
            String pluginClass = null;
            boolean onload = false;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = xml.getName();
                    if (name.equals("content")) {
                        String src = xml.getAttributeValue(null, "src");
                        if (src != null) {
                            launchUrl = src.contains(":") ? src : "file:///android_asset/www/" + src;
                        }
                    } else if (name.equals("feature")) {
                        service = xml.getAttributeValue(null, "name");
                        pluginClass = null;
                        onload = false;
                    } else if (name.equals("param") && service != null) {
                        String param = xml.getAttributeValue(null, "name");
                        String value = xml.getAttributeValue(null, "value");
                        if ("android-package".equals(param)) {
                            pluginClass = value;
                        } else if ("onload".equals(param)) {
                            onload = "true".equals(value);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && xml.getName().equals("feature")) {
                    if (service != null && pluginClass != null) {
                        pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                    }
                    service = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/config.xml cannot be read", e);
        } finally {
            xml.close();
        }
    }

    /** Makes appView, registers the configured plugins and shows the web view. */
    public void init() {
        // Builds a SystemWebView here and turns on JavaScript directly. Cordova's init instead
        // makes the web view engine that the preferences name, then hands appView the plugin
        // entries and preferences through appView.init.
        SystemWebView view = new SystemWebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        appView = new CordovaWebView(view, new CordovaInterface() {
            @Override
            public Activity getActivity() {
                return CordovaActivity.this;
            }
        });
        for (PluginEntry entry : pluginEntries) {
            appView.getPluginManager().addService(entry);
        }
        setContentView(appView.getView());
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }
}
