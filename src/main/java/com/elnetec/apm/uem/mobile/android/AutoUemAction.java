package com.elnetec.apm.uem.mobile.android;

import android.os.Handler;
import android.os.Looper;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Properties;

/**
 * The automatic action that spans the lifecycle actions of a screen being loaded. Only one is open
 * at a time. Its timer, started when its last lifecycle action is left, leaves it after the wait
 * time unless another lifecycle action cancels the timer first.
 */
public class AutoUemAction extends UemAction
{
    public static final String TAG = Global.LOG_PREFIX + AutoUemAction.class;

    /**
     * Runtime property (cpwrUEM-instr-runtime.properties) with the default wait in milliseconds.
     */
    public static final String PROP_WAIT_MS = "cpwrUEM_autoUserAction.waitTime";
    public static final long DEFAULT_WAIT_MS = 500L;

    public static long defaultWaitMs = DEFAULT_WAIT_MS;
    public static AutoUemAction currentAutoAction = null;

    public final long waitMs;
    public final Handler timerHandler = new Handler(Looper.getMainLooper());
    public final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            leaveAction();
        }
    };

    public AutoUemAction(String name, long waitMs)
    {
        super(name, 0);
        this.waitMs = waitMs;
    }

    public static AutoUemAction getAutoUemAction()
    {
        return currentAutoAction;
    }

    /**
     * @param waitMs wait before the action is left once its timer starts; negative for the default
     * @return the new open auto action, or null while UEM does not capture
     */
    public static synchronized AutoUemAction createAutoUemAction(String name, long waitMs)
    {
        if (ElnetecUEM.uemCaptureStatus() != 2) {
            return null;
        }
        AutoUemAction action = new AutoUemAction(name, waitMs < 0 ? defaultWaitMs : waitMs);
        action.setLcEventType(LcDataConstants.LC_ACTION_INTERVAL);
        currentAutoAction = action;
        Core.addEvent(name, 1, null, 0, action);
        return action;
    }

    public static void setAutoInstrProperties(Properties props)
    {
        if (props == null) {
            return;
        }
        Integer wait = Utility.parseInt(PROP_WAIT_MS, props.getProperty(PROP_WAIT_MS, String.valueOf(DEFAULT_WAIT_MS)), 0, 60000);
        if (wait != null) {
            defaultWaitMs = wait;
        }
    }

    public static void closeAll()
    {
        AutoUemAction action = currentAutoAction;
        if (action != null) {
            action.leaveAction();
        }
    }

    public void cancelTimer()
    {
        timerHandler.removeCallbacks(timeout);
    }

    public void startTimer()
    {
        cancelTimer();
        timerHandler.postDelayed(timeout, waitMs);
    }

    /**
     * Drops the action without saving it.
     */
    public void abandon()
    {
        cancelTimer();
        finalized = true;
        release();
        Core.removeFromCalloutTable(this);
    }

    private void release()
    {
        synchronized (AutoUemAction.class) {
            if (currentAutoAction == this) {
                currentAutoAction = null;
            }
        }
    }

    @Override
    public boolean isInternalAutoAction()
    {
        return true;
    }

    @Override
    public int leaveAction()
    {
        cancelTimer();
        release();
        return super.leaveAction();
    }
}
