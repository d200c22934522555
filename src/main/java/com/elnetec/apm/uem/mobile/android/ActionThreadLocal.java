package com.elnetec.apm.uem.mobile.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The actions open on each thread, innermost last, and all open actions together so that they can
 * be closed at once.
 */
public final class ActionThreadLocal
{
    public static final ThreadLocal<List<UemAction>> threadActions = new ThreadLocal<List<UemAction>>() {
        @Override
        protected List<UemAction> initialValue() {
            return new ArrayList<UemAction>();
        }
    };

    public static final Vector<UemAction> openActions = new Vector<UemAction>();

    /**
     * @return the innermost action open on the calling thread, or null. Actions left on another
     *         thread are dropped here.
     */
    public static UemAction getCurrentAction()
    {
        List<UemAction> actions = threadActions.get();
        for (int i = actions.size() - 1; i >= 0; i--) {
            if (!actions.get(i).isFinalized()) {
                return actions.get(i);
            }
            actions.remove(i);
        }
        return null;
    }

    public static void addAction(UemAction action)
    {
        threadActions.get().add(action);
        openActions.add(action);
    }

    /**
     * Forgets a left action, on whichever thread it was entered.
     */
    public static void removeAction(UemAction action)
    {
        threadActions.get().remove(action);
        openActions.remove(action);
    }

    /**
     * Leaves every open action, innermost first.
     */
    public static void closeAll()
    {
        UemAction[] actions = openActions.toArray(new UemAction[0]);
        for (int i = actions.length - 1; i >= 0; i--) {
            actions[i].leaveAction();
        }
    }
}
