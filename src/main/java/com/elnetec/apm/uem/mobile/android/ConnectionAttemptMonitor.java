package com.elnetec.apm.uem.mobile.android;

/**
 * Paces the connections to the server, counted in timer ticks: one attempt at the start, and after
 * each failure a reconnection attempt after a wait that grows with the failures, until the
 * allowed attempts are used up. A success ends the reconnection.
 */
public class ConnectionAttemptMonitor
{
    /**
     * Wait after the n-th failure: n times this many ticks.
     */
    public static final int RECONNECT_WAIT_TICKS = 6;

    public final int maxAttempts;
    public int failedAttempts = 0;
    public boolean connected = false;
    public boolean attemptDue = true;
    public int ticksToWait = 0;

    public ConnectionAttemptMonitor(int maxAttempts)
    {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Called once per timer tick while a connection is wanted.
     *
     * @return true if a connection attempt should be made now
     */
    public synchronized boolean isTimeToConnect()
    {
        if (connected || !attemptDue) {
            return false;
        }
        if (ticksToWait > 0) {
            ticksToWait--;
            return false;
        }
        // one attempt until its outcome is known
        attemptDue = false;
        return true;
    }

    public synchronized void notifyConnectionState(boolean success)
    {
        connected = success;
        if (success) {
            failedAttempts = 0;
            attemptDue = false;
        } else {
            failedAttempts++;
            attemptDue = true;
            ticksToWait = failedAttempts * RECONNECT_WAIT_TICKS;
        }
    }

    public synchronized boolean moreAttemptsAllowed()
    {
        return failedAttempts < maxAttempts;
    }

    public synchronized boolean reconnAttemptInProgress()
    {
        return failedAttempts > 0;
    }
}
