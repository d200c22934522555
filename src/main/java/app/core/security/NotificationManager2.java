/*
 * Keeps live notifications in memory, keyed by id string, behind a lazily created shared instance.
 * get, update and dismiss each look the id up first and throw IllegalArgumentException when it is
 * absent. update merges new values into the stored item in place. dismiss records the notification
 * in the LocalStorage preferences before dropping it from the map, so LocalStorage.instance must
 * already be set for any notification that has a key.
 */
package app.core.security;

import android.content.SharedPreferences;

import app.notification.model.LocalStorage;
import app.notification.model.NotificationItem;
import app.notification.model.NotificationPayload;
import app.notification.model.NotificationType;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager2 {
    /**
     * Values are the same objects that update edits in place, so callers holding a reference see
     * the changes.
     */
    public HashMap<String, NotificationItem> notifications = new HashMap();
    public static NotificationManager2 instance = null;

    public NotificationManager2() {}
    
    public static NotificationManager2 getInstance() {
        if (instance == null) {
            instance = new NotificationManager2();
        }
        return instance;
    }

    

    public NotificationItem get(String notification_id) {
        if(notifications.containsKey(notification_id)) {
            return notifications.get(notification_id);
        } else {
            throw new IllegalArgumentException("Notification with id " + notification_id + " not found");
        }
    }

    
    /**
     * title and message are replaced even when the new value is null, while payload fields are
     * copied only when non-null, so a partial payload changes just the fields it sets.
     */
    public void update(String notification_id, NotificationItem updated) {
        if(notifications.containsKey(notification_id)) {
            NotificationItem current = notifications.get(notification_id);
            current.title = updated.title;
            current.message = updated.message;

            // copy every non-null field of the updated payload into the current one
            NotificationPayload currentPayload = current.payload;
            // If updated carries a payload but the stored item has none, the first non-null field
            // throws NullPointerException. notifOffset is not among the copied fields.
            NotificationPayload updatedPayload = updated.payload;
            if (updatedPayload != null) {
                NotificationType type = updatedPayload.type;
                if (type != null) {
                    currentPayload.type = type;
                }
                Integer progress = updatedPayload.progress;
                if (progress != null) {
                    currentPayload.progress = progress;
                }
                Boolean dismissable = updatedPayload.dismissable;
                if (dismissable != null) {
                    currentPayload.dismissable = dismissable;
                }
                Integer timeout = updatedPayload.timeout;
                if (timeout != null) {
                    currentPayload.timeout = timeout;
                }
                String redirect = updatedPayload.redirect;
                if (redirect != null) {
                    currentPayload.redirect = redirect;
                }
                Integer priority = updatedPayload.priority;
                if (priority != null) {
                    currentPayload.priority = priority;
                }
                Integer id = updatedPayload.id;
                if (id != null) {
                    currentPayload.id = id;
                }
            }
            notifications.put(notification_id, current);
        } else {
            throw new IllegalArgumentException("Notification with id " + notification_id + " not found");
        }
    }

    /**
     * Looks the id up through get, so an unknown id throws before anything is written or removed.
     */
    public void dismiss(String notification_id) {
        NotificationPayload payload = this.get(notification_id).payload;
        // Null when type or id is unset, in which case nothing is stored and the item is only
        // removed. For type VEHICLE_ALERT_NO_REDIRECT and id 7, the key is "VEHICLE_ALERT.7" and
        // the stored value is {"type":"VEHICLE_ALERT","id":7}.
        String key = payload.getKey();
        if(key != null) {
            LocalStorage storage = LocalStorage.instance;
            if (storage == null) {
                // Thrown before the removal below, so the notification stays in the map.
                throw new RuntimeException("LocalStorage singleton has not been initialized");
            }
            JSONObject payloadJSON = new JSONObject();
            try {
                payloadJSON.put("type", payload.getBaseType());
                payloadJSON.put("id", payload.id);
                
                SharedPreferences sp = storage.preferences;
                SharedPreferences.Editor ed = sp.edit();
                
                ed.putString(key, payloadJSON.toString());
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                ed.apply();
                
            } catch (JSONException e) {
                // A JSONException skips the write, but the item is still removed below.
                e.getMessage();
            }
        }
        notifications.remove(notification_id);
    }

    
}
