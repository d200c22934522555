package app.cache;

/**
 * Removes one station id from the StationCache singleton, not from the passed cache.
 */
public class RemoveStationRunnable implements Runnable {
    public final String stationId;

    public RemoveStationRunnable(StationCache cache, String stationId) {
        this.stationId = stationId;
    }

    @Override
    public void run() {
        StationCache.getInstance().removeStation(this.stationId);
    }
}
