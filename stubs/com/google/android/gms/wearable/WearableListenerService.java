// Stand-in for Google Play services wearable's com.google.android.gms.wearable.WearableListenerService (not
// served here): the base of an app's service that receives data layer messages. The in-process data layer
// finds the app's subclass through its manifest intent filter (action
// com.google.android.gms.wearable.MESSAGE_RECEIVED, wear:// data paths), creates it as Android creates a
// service, and calls onMessageReceived on the main thread.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
