package app.cache;

/**
 * Removes one notification from the StationCache singleton, not from the passed cache.
 */
public class RemoveStationTask implements Runnable {
    public final String notificationId;

    public RemoveStationTask(StationCache cache, String notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        StationCache.getInstance().removeNotification(this.notificationId);
    }
}
