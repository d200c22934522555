package com.elnetec.apm.uem.mobile.android.crash;

/**
 * Receives the uncaught exceptions of the application.
 */
public interface CrashListener
{
    void notifyCrash(Thread thread, Throwable exception, long timestamp);
}
