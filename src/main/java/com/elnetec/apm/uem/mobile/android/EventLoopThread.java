/*
 * Runs a background thread with its own Looper that takes HTTP result messages and passes them to
 * Core.parseResults, and that also turns radio signal-strength changes into dBm for
 * AndroidMetrics. The thread must be started before getEventHandler can return a handler, because
 * mhMsg is created only inside run and is null until then. shutdown unregisters the listener and
 * quits the looper when its thread is still alive.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.elnetec.apm.uem.mobile.android.comm.HttpConstants;
import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;
import com.elnetec.apm.uem.mobile.android.util.Utility;

public class EventLoopThread extends Thread {
    public final static String TAG = Global.LOG_PREFIX + EventLoopThread.class;
    public Context mcCtx;
    /**
     * Built on this thread inside run, so its messages are handled here, while other threads reach
     * it through getEventHandler.
     */
    public Handler mhMsg;
    /**
     * Assigned just before looping starts, and shutdown returns early while it is still null.
     */
    public Looper mLooper;
    public PhoneStateListener mPhoneStateListener = null;

    public Handler getEventHandler() {
        return this.mhMsg;
    }

    public EventLoopThread(Context ctx) {
        this.mcCtx = ctx;
    }

    @Override
    public void run() {
        // Has to precede building the Handler, because the no-argument Handler binds to the
        // current thread's Looper.
        Looper.prepare();

        this.mhMsg = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (Global.DEBUG) {
                    Utility.zlogD(TAG, "handleMessage msg:" + msg.getData().toString());
                }
                // Only messages that carry a response body are handled, and any other message is
                // ignored.
                if (msg.getData().containsKey(HttpConstants.RESPONSE)) {
                    boolean success = msg.getData().getBoolean(HttpConstants.RESPONSE_SUCCESS);
                    Core.parseResults(msg.getData().getString(HttpConstants.RESPONSE), msg.getData().getLong(HttpConstants.RESPONSE_ID),
                            success);
                }
            }
        };
        this.mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
                try {
                    TelephonyManager telephonyManager = ((TelephonyManager) mcCtx.getSystemService(Context.TELEPHONY_SERVICE));
                    int phoneType = telephonyManager.getPhoneType();
                    // -200 marks an unknown strength, and being negative it passes through the ASU
                    // conversion below unchanged.
                    int signalStrengthInDbm = -200;
                    if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                        signalStrengthInDbm = signalStrength.getCdmaDbm();
                    } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                        signalStrengthInDbm = signalStrength.getGsmSignalStrength();
                        if (signalStrengthInDbm == 99) { // Means not set.
                            signalStrengthInDbm = -200;
                        }
                    } else if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                        int evdoDbm = signalStrength.getEvdoDbm();
                        int cdmaDbm = signalStrength.getCdmaDbm();
                        int gsmDbm = signalStrength.getGsmSignalStrength();
                        if (Global.DEBUG) {
                            Utility.zlogD(TAG, String.format("NoPhone EVDO/CDMA/GSM: %s/%s/%s", evdoDbm, cdmaDbm, gsmDbm));
                        }
                        // With no phone type the order of preference is GSM, then CDMA, then EVDO,
                        // with -1 counted as unset for the last two.
                        if (gsmDbm != 99) { // Means not set.
                            signalStrengthInDbm = gsmDbm;
                        } else if (cdmaDbm != -1) {
                            signalStrengthInDbm = cdmaDbm;
                        } else if (evdoDbm != -1) {
                            signalStrengthInDbm = evdoDbm;
                        } else {
                            if (Global.DEBUG) {
                                Utility.zlogD(TAG, "Radio signal strength unknown");
                            }
                        }
                    } else {
                        if (Global.DEBUG) {
                            Utility.zlogD(TAG, "Unknown PhoneType:" + phoneType);
                        }
                    }
                    // Convert an ASU value (0..31) to dBm
                    if (signalStrengthInDbm >= 0 && signalStrengthInDbm <= 31) {
                        // For example ASU 10 gives 2*10-113 = -93 dBm, while values already
                        // negative, such as -200 or a CDMA dBm reading, are left as they are.
                        signalStrengthInDbm = ((2 * signalStrengthInDbm) - 113);
                    }
                    AndroidMetrics.getInstance().updateSignalStrength(signalStrengthInDbm);
                } catch (SecurityException e) {
                    Utility.zlogE(TAG, "failed to get telephonyManager.listen reset.", e);
                }
            }
        };
        try {
            ((TelephonyManager) mcCtx.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (SecurityException e) {
            Utility.zlogE(TAG, "failed to get telephonyManager.listen set.", e);
        }
        mLooper = Looper.myLooper();
        // Blocks here until shutdown calls quit on this looper.
        Looper.loop();
    }

    /**
     * Called from another thread, and the listener is unregistered first even when the loop never
     * started.
     */
    public void shutdown() {
        try {
            ((TelephonyManager) mcCtx.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_NONE);
        } catch (SecurityException e) {
            Utility.zlogE(TAG, "failed to get telephonyManager.listen reset.", e);
        }
        if (mLooper == null){
            return;
        }
        // The looper's own thread is checked, so quitting is skipped once that thread has already
        // ended.
        Thread thisThread = mLooper.getThread();
        if (thisThread.isAlive()) {
            try {
                // A RuntimeException from quitting is swallowed and logged only in debug mode.
                mLooper.quit();
            } catch (RuntimeException re) {
                if (Global.DEBUG) {
                    Utility.zlogE(TAG,
                            "This error likely occurs because of a re-initialization sequence ... can be ignored.", re);
                }
            }

        }
    }
}
