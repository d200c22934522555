// Stand-in for Apache Cordova's CordovaWebView (cordova-android, not served here): the app's web view with its
// plugin manager. Plugin results reach the page as the JS bridge delivers them: a
// cordova.callbackFromNative(callbackId, isSuccess, status, [message], keepCallback) call evaluated in it.
package org.apache.cordova;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;

public class CordovaWebView {
    private final SystemWebView view;
    private final PluginManager pluginManager;

    public CordovaWebView(SystemWebView view, CordovaInterface cordova) {
        this.view = view;
        this.pluginManager = new PluginManager(this, cordova);
    }

    public View getView() {
        return view;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public boolean canGoBack() {
        return view.canGoBack();
    }

    public void loadUrl(String url) {
        view.loadUrl(url);
    }

    public void sendPluginResult(PluginResult result, String callbackId) {
        if (callbackId == null) {
            return;
        }
        final String js = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + result.isSuccess()
                + "," + result.getStatus() + ",[" + result.getMessage() + "]," + result.getKeepCallback() + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.evaluateJavascript(js, null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    view.evaluateJavascript(js, null);
                }
            });
        }
    }
}
