// Stand-in for Apache Cordova's CordovaInterface (cordova-android, not served here): what a plugin is
// given of its host activity.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
