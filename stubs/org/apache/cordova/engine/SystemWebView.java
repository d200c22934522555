// Stand-in for Apache Cordova's engine.SystemWebView (cordova-android, not served here): the platform
// android.webkit.WebView that shows the web app.
package org.apache.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SystemWebView extends WebView {
    public SystemWebView(Context context) {
        super(context);
    }

    public SystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
