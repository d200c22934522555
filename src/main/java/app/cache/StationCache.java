/*
 * Keeps a process-wide map of timed handlers keyed by notification id and keeps the popup in step
 * with NotificationManager2's notifications. removeNotification cancels the pending handler work
 * of a notification that has a timeout, dismisses the notification, drops its handler entry and
 * then re-renders the popup. clearAll empties the notifications and every handler.
 * refreshNotifications sorts whatever remains with NotificationComparator and passes it to
 * NotificationPopup, or passes null when nothing is left.
 */
package app.cache;

import app.core.security.NotificationComparator;
import app.core.security.NotificationManager2;
import app.notification.model.TimedHandler;
import app.core.strings.NotificationPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lazily created singleton mapping notification ids to timed handlers; getInstance is not synchronized.
 */
public class StationCache {
    public static StationCache instance;

    public HashMap<String, TimedHandler> timers = new HashMap<>();

    public static StationCache getInstance() {
        if (instance == null)
            instance = new StationCache();
        return instance;
    }

    public void clearAll() {
        NotificationManager2 notificationManager2 = NotificationManager2.getInstance();
        notificationManager2.notifications.clear();
        // Notifications were just cleared, so this refresh always takes the empty branch and calls
        // showNotifications(null).
        refreshNotifications();
        // Each handler's queued callbacks are removed and the handler is nulled before the map is
        // cleared, so work scheduled on those handlers does not run afterwards.
        for (TimedHandler timedHandler : this.timers.values()) {
            if (timedHandler.handler != null) {
                timedHandler.handler.removeCallbacksAndMessages(null);
                timedHandler.handler = null;
            }
        }
        this.timers.clear();
    }

    public void removeNotification(String notificationId) {
        NotificationManager2 notificationManager2 = NotificationManager2.getInstance();
        try {
            // Handler cleanup is tried only for payloads with a timeout; an
            // IllegalArgumentException from get skips straight to the dismiss step below.
            if (notificationManager2.get(notificationId).payload.timeout != null) {
                TimedHandler timedHandler = this.timers.get(notificationId);
                if (timedHandler != null && timedHandler.handler != null) {
                    timedHandler.handler.removeCallbacksAndMessages(null);
                    timedHandler.handler = null;
                }
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.getMessage();
        }
        // The timers entry is removed only if dismiss does not throw; the popup is refreshed in
        // either case.
        try {
            notificationManager2.dismiss(notificationId);
            this.timers.remove(notificationId);
        } catch (IllegalArgumentException illegalArgumentException) {
            illegalArgumentException.getMessage();
        }
        refreshNotifications();
    }

    public void refreshNotifications() {
        NotificationManager2 notificationManager2 = NotificationManager2.getInstance();
        NotificationPopup notificationPopup = NotificationPopup.getInstance();
        if (!notificationManager2.notifications.isEmpty()) {
            // The values are copied into a new list, so sorting never reorders the manager's own
            // map.
            ArrayList arrayList = new ArrayList(notificationManager2.notifications.values());
            Collections.sort(arrayList, new NotificationComparator(notificationManager2));
            notificationPopup.showNotifications(arrayList);
        } else {
            notificationPopup.showNotifications(null);
        }
    }
}
