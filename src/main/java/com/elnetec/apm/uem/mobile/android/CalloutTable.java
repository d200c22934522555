package com.elnetec.apm.uem.mobile.android;

import java.util.Vector;

/**
 * Decides on each timer tick whether stored events are due to be sent: once no action is open any
 * more, or once the oldest waiting event has waited the send event timeout (in ticks). It also
 * holds the records of lifecycle actions saved before startup.
 */
public class CalloutTable
{
    public static class PendingItem
    {
        public final String data;

        public PendingItem(String data)
        {
            this.data = data;
        }
    }

    public final Vector<CustomSegment> openActions = new Vector<CustomSegment>();
    public Vector<PendingItem> pendingItems = new Vector<PendingItem>();
    public long sendEventTimeoutTicks;
    public long tick = 0;
    public int waitingEvents = 0;
    public long firstWaitingTick = 0;

    public CalloutTable(long sendEventTimeoutTicks)
    {
        this.sendEventTimeoutTicks = sendEventTimeoutTicks;
    }

    public synchronized void changeSendEventTimeout(long ticks)
    {
        sendEventTimeoutTicks = ticks;
    }

    public synchronized void addActionEvent(CustomSegment action)
    {
        openActions.add(action);
    }

    /**
     * An event was stored and waits to be sent.
     */
    public synchronized void addOtherEvent()
    {
        if (waitingEvents++ == 0) {
            firstWaitingTick = tick;
        }
    }

    /**
     * The action is complete: it no longer holds back the send, and its own record waits.
     */
    public synchronized void removeActionSendEvent(CustomSegment segment)
    {
        openActions.remove(segment);
        addOtherEvent();
    }

    /**
     * Called once per timer tick.
     */
    public synchronized boolean isItTimeToSend()
    {
        tick++;
        if (waitingEvents == 0) {
            return false;
        }
        if (openActions.isEmpty() || tick - firstWaitingTick >= sendEventTimeoutTicks) {
            waitingEvents = 0;
            return true;
        }
        return false;
    }

    /**
     * Forgets the open actions. Waiting events and pending items stay.
     */
    public synchronized void purge()
    {
        openActions.clear();
    }

    public synchronized void addPendingItem(String data)
    {
        pendingItems.add(new PendingItem(data));
    }

    /**
     * @return the pending items in the order they were added, or null if there are none
     */
    public synchronized Vector<PendingItem> removePendingItems()
    {
        if (pendingItems.isEmpty()) {
            return null;
        }
        Vector<PendingItem> items = pendingItems;
        pendingItems = new Vector<PendingItem>();
        return items;
    }
}
