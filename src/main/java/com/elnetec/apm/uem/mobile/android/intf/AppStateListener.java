package com.elnetec.apm.uem.mobile.android.intf;

/**
 * Told when the application goes into the background and when it returns.
 */
public interface AppStateListener
{
    void onAppGoesBg();

    void onAppGoesFg();
}
