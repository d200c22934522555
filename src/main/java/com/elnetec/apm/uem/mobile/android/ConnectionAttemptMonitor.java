package com.elnetec.apm.uem.mobile.android;

/**
 * Paces the connections to the server, counted in timer ticks: until a request succeeds, each
 * tick is time to connect, except that after the n-th failure the next n * RECONNECT_WAIT_TICKS
 * ticks are waited out. The failures allowed in a row are limited; a success ends the
 * reconnection.
 */
public class ConnectionAttemptMonitor
{
    public static final int RECONNECT_WAIT_TICKS = 6;

    public final int maxAttempts;
    public int failedAttempts = 0;
    public boolean connected = false;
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
        if (connected) {
            return false;
        }
        if (ticksToWait > 0) {
            ticksToWait--;
            return false;
        }
        return true;
    }

    public synchronized void notifyConnectionState(boolean success)
    {
        connected = success;
        if (success) {
            failedAttempts = 0;
            ticksToWait = 0;
        } else {
            failedAttempts++;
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
