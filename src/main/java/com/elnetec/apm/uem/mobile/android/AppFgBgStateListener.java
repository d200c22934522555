package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

/**
 * Sends the stored events when the app goes into the background, after the actions were closed.
 */
public class AppFgBgStateListener implements AppStateListener
{
    public static final String TAG = Global.LOG_PREFIX + AppFgBgStateListener.class;

    @Override
    public void onAppGoesBg()
    {
        if (ElnetecUEM.uemCaptureStatus() == 2) {
            ElnetecUEM.flushEvents();
        }
    }

    @Override
    public void onAppGoesFg()
    {
        if (Global.DEBUG) Utility.zlogD(TAG, "App returns to the foreground");
    }
}
