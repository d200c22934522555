package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.intf.UemActionListener;

import java.util.Vector;

/**
 * A user action: entered, given values, events and errors, and left. Its own record is saved when
 * it is left; the records reported through it carry its tag id as their parent.
 */
public class UemAction extends CustomSegment
{
    public static final String TAG = Global.LOG_PREFIX + UemAction.class;

    public static final Vector<UemActionListener> actionListeners = new Vector<UemActionListener>();

    /**
     * The latest request tag events created while no action was open (at most MAX_ORPHANS).
     */
    public static final Vector<CustomSegment> orphanEvents = new Vector<CustomSegment>();
    public static final int MAX_ORPHANS = 100;

    public UemAction parentAction = null;
    public final Vector<CustomSegment> childEvents = new Vector<CustomSegment>();

    public UemAction(String name, long parentTagId)
    {
        super(name, 1, parentTagId);
        finalized = false;
    }

    public static UemAction enterAction(String name)
    {
        return enterAction(name, null);
    }

    /**
     * Enters an action under the given parent (null for a top-level action). While UEM does not
     * capture, the action is returned but not recorded.
     */
    public static UemAction enterAction(String name, UemAction parentAction)
    {
        long parentTagId = (parentAction != null) ? parentAction.getTagId() : 0;
        UemAction action = new UemAction(name, parentTagId);
        action.setLcEventType(LcDataConstants.LC_ACTION_INTERVAL);
        if (ElnetecUEM.uemCaptureStatus() != 2) {
            return action;
        }
        if (parentAction != null) {
            action.parentAction = parentAction;
            parentAction.addChildEvent(action);
        }
        ActionThreadLocal.addAction(action);
        Core.addEvent(name, 1, null, parentTagId, action);
        return action;
    }

    public static void registerActionListener(UemActionListener listener)
    {
        actionListeners.add(listener);
    }

    public static void addOrphanEvent(CustomSegment event)
    {
        synchronized (orphanEvents) {
            orphanEvents.add(event);
            if (orphanEvents.size() > MAX_ORPHANS) {
                orphanEvents.remove(0);
            }
        }
    }

    public void addChildEvent(CustomSegment event)
    {
        childEvents.add(event);
    }

    public Vector<CustomSegment> getChildEventVector()
    {
        return childEvents;
    }

    public UemAction getParentAction()
    {
        return parentAction;
    }

    public boolean isInternalAutoAction()
    {
        return false;
    }

    /**
     * @return 2 when the action can take records, -6 when it is already left, otherwise the
     *         capture status of UEM (1 inactive, -1 off)
     */
    public int getPreconditions()
    {
        if (isFinalized()) {
            return -6;
        }
        return ElnetecUEM.uemCaptureStatus();
    }

    /**
     * Finalizes the action, saves it (while UEM captures) and tells the listeners.
     *
     * @return 2 on success, -6 when already left, otherwise the capture status
     */
    public int leaveAction()
    {
        int rc = getPreconditions();
        if (rc == -6) {
            return rc;
        }
        // saveSegment stores only finalized segments
        finalized = true;
        if (rc == 2) {
            Core.addEvent(getName(), 2, null, getParentTagId(), this);
        }
        ActionThreadLocal.removeAction(this);
        for (UemActionListener listener : actionListeners.toArray(new UemActionListener[0])) {
            listener.onLeaveAction(this);
        }
        return rc;
    }

    private int report(String name, int type, String value)
    {
        int rc = getPreconditions();
        if (rc != 2) {
            return rc;
        }
        Core.addEvent(name, type, value, getTagId(), this);
        return 2;
    }

    public int reportEvent(String eventName)
    {
        return report(eventName, 4, null);
    }

    public int reportValue(String name, int value)
    {
        return report(name, 6, String.valueOf(value));
    }

    public int reportValue(String name, double value)
    {
        return report(name, 7, String.valueOf(value));
    }

    public int reportValue(String name, String value)
    {
        return report(name, 8, value);
    }

    public int reportError(String name, int errorCode)
    {
        return report(name, 9, String.valueOf(errorCode));
    }
}
