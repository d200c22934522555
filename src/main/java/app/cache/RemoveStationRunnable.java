package app.cache;

/**
 * Removes one notification from the StationCache singleton, not from the passed cache.
 */
public class RemoveStationRunnable implements Runnable {
    public final String notificationId;

    public RemoveStationRunnable(StationCache cache, String notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        StationCache.getInstance().removeNotification(this.notificationId);
    }
}
