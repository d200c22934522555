package com.elnetec.apm.uem.mobile.android.intf;

import com.elnetec.apm.uem.mobile.android.UemAction;

/**
 * Told of every action that is left.
 */
public interface UemActionListener
{
    void onLeaveAction(UemAction action);
}
