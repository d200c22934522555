/*
 * Builds a notification payload from JSON, parsing each field in its own try block so a missing or
 * ill-typed field becomes null without affecting the others. When redirect or priority is absent,
 * it gets a default chosen by type, and notifOffset defaults to 0. getKey and getBaseType fold
 * each _NO_REDIRECT type onto its base name, so both variants of a notification share one key.
 */
package app.notification.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload {
    public NotificationType type;
    public Integer progress;
    public Boolean dismissable;
    public Integer timeout;
    public String redirect;
    public Integer priority;
    public Integer notifOffset;
    public Integer id;

    /**
     * Create a NotificationPayload from a well-formed JSON
     * object
     *
     * @param obj A JSON representation of a NotificationPayload
     */
    public NotificationPayload(JSONObject obj) {
        // parse notifications type
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // which leaves type null.
            String type = obj.getString("type");
            if (type != null) {
                this.type = NotificationType.valueOf(type);
            } else {
                this.type = null;
            }
        } catch (JSONException | IllegalArgumentException e) {
            this.type = null;
        }

        // parse progress
        try {
            // getInt also accepts numeric strings; any other value, or a missing key, throws and
            // leaves the field null.
            int progress = obj.getInt("progress");
            this.progress = new Integer(progress);
        } catch (JSONException e) {
            this.progress = null;
        }

        // parse timeout
        try {
            int timeout = obj.getInt("timeout");
            this.timeout = new Integer(timeout);
        } catch (JSONException e) {
            this.timeout = null;
        }

        // parse dismissable
        try {
            boolean dismissable = obj.getBoolean("dismissable");
            this.dismissable = new Boolean(dismissable);
        } catch (JSONException e) {
            this.dismissable = null;
        }

        // parse redirect
        try {
            this.redirect = obj.getString("redirect");
        } catch (JSONException e) {
            this.redirect = null;
        }

        // Set redirect to default to the notification type
        if (this.redirect == null && this.type != null) {
            // Applies only when the JSON gave no redirect. VEHICLE_MONITORED_ALERT gives
            // "monitoredAlerts", the listed vehicle and announcement types give "activity", and
            // the COMMAND and _NO_REDIRECT types stay null.
            switch (this.type) {
            case VEHICLE_MONITORED_ALERT:
                this.redirect = "monitoredAlerts";
                break;
            case VEHICLE_ALERT:
            case VEHICLE_WARNING:
            case VEHICLE_INFO:
            case VEHICLE_REMINDER:
            case ANNOUNCEMENT:
                this.redirect = "activity";
                break;
            default:
                this.redirect = null;
            }
        }

        // parse priority
        try {
            int priority = obj.getInt("priority");
            this.priority = new Integer(priority);
        } catch (JSONException e) {
            this.priority = null;
        }

        // Set priority to default to some value if not declared in JSON
        if (this.priority == null && this.type != null) {
            // Lower numbers sort first in NotificationComparator. Alerts and announcements get 1,
            // command and warning types get 2, and VEHICLE_INFO, VEHICLE_INFO_NO_REDIRECT and
            // VEHICLE_REMINDER get 3. A null type leaves priority null.
            switch (this.type) {
            case COMMAND_PROGRESS:
            case COMMAND_SUCCESS:
            case COMMAND_FAILURE:
            case VEHICLE_WARNING:
            case VEHICLE_WARNING_NO_REDIRECT:
                this.priority = 2;
                break;
            case VEHICLE_MONITORED_ALERT:
            case VEHICLE_ALERT:
            case VEHICLE_MONITORED_ALERT_NO_REDIRECT:
            case VEHICLE_ALERT_NO_REDIRECT:
            case ANNOUNCEMENT:
                this.priority = 1;
                break;
            default:
                this.priority = 3;
                break;
            }
        }

        // parse id
        try {
            int id = obj.getInt("id");
            this.id = new Integer(id);
        } catch (JSONException e) {
            this.id = null;
        }

        // parse notif offset
        try {
            int offset = obj.getInt("notifOffset");
            this.notifOffset = new Integer(offset);
        } catch (JSONException e) {
            // Unlike the other fields, a missing offset becomes 0 rather than null.
            this.notifOffset = 0;
        }
    }

    /**
     * For type VEHICLE_WARNING_NO_REDIRECT and id 12 this gives "VEHICLE_WARNING.12"; the result
     * is null when either part is missing.
     */
    public String getKey() {
        if (this.type == null || this.id == null) {
            return null;
        }

        return this.getBaseType() + "." + this.id;
    }

    public String getBaseType() {
        if (this.type != null) {
            return this.type.name().replace("_NO_REDIRECT", "");
        } else {
            return null;
        }
    }
}
