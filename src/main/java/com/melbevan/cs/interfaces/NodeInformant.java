/*
 * Callback contract used by MobileDataClient.ensureInformationFromBT, which hands it a node's
 * nearby flag together with the wearable message that prompted the check.
 */
package com.melbevan.cs.interfaces;

import com.google.android.gms.wearable.MessageEvent;

/**
 * Called only when the message's source node is among the currently connected nodes, so an
 * implementation may never be reached for a disconnected sender.
 */
public interface NodeInformant {
    public void executeBasedOnNodeProximity(boolean nearby, MessageEvent messageEvent);
}
