package app.cache;

import app.core.security.NotificationComparator;
import app.core.security.NotificationManager2;
import app.notification.model.TimedHandler;
import app.core.strings.NotificationPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lazily created singleton mapping station ids to timed handlers; getInstance is not synchronized.
 */
public class StationCache {
    public static StationCache instance;

    public HashMap<String, TimedHandler> stations = new HashMap<>();

    public static StationCache getInstance() {
        if (instance == null)
            instance = new StationCache();
        return instance;
    }

    /**
     * Notifications are cleared before the refresh so the popup shows none; every pending handler
     * callback is then cancelled before the entries are dropped.
     */
    public void clearAll() {
        NotificationManager2 notificationManager2 = NotificationManager2.getInstance();
        notificationManager2.notifications.clear();
        refreshStationList();
        for (TimedHandler timedHandler : this.stations.values()) {
            if (timedHandler.handler != null) {
                timedHandler.handler.removeCallbacksAndMessages(null);
                timedHandler.handler = null;
            }
        }
        this.stations.clear();
    }

    /**
     * An IllegalArgumentException from the timeout lookup is swallowed so the dismiss and the
     * refresh still run.
     */
    public void removeStation(String stationId) {
        NotificationManager2 notificationManager2 = NotificationManager2.getInstance();
        try {
            if (notificationManager2.get(stationId).payload.timeout != null) {
                TimedHandler timedHandler = this.stations.get(stationId);
                if (timedHandler != null && timedHandler.handler != null) {
                    timedHandler.handler.removeCallbacksAndMessages(null);
                    timedHandler.handler = null;
                }
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.getMessage();
        }
        try {
            notificationManager2.dismiss(stationId);
            // The map entry is removed only when dismiss does not throw.
            this.stations.remove(stationId);
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.getMessage();
        }
        refreshStationList();
    }

    /**
     * Shows the notifications sorted by NotificationComparator, or passes null when none remain.
     */
    public void refreshStationList() {
        NotificationManager2 notificationManager2 = NotificationManager2.getInstance();
        NotificationPopup notificationPopup = NotificationPopup.getInstance();
        if (!notificationManager2.notifications.isEmpty()) {
            ArrayList arrayList = new ArrayList(notificationManager2.notifications.values());
            Collections.sort(arrayList, new NotificationComparator(notificationManager2));
            notificationPopup.showNotifications(arrayList);
        } else {
            notificationPopup.showNotifications(null);
        }
    }
}
