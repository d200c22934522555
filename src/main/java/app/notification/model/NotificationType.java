/*
 * Lists the notification types. JSON "type" values must match these names exactly, and each
 * _NO_REDIRECT value shares the key of its base name.
 */
package app.notification.model;

/**
 * Enum representing the possible types of notifications
 */
public enum NotificationType {
    COMMAND_PROGRESS,
    COMMAND_SUCCESS,
    COMMAND_FAILURE,

    VEHICLE_MONITORED_ALERT,
    VEHICLE_ALERT,
    VEHICLE_WARNING,
    VEHICLE_INFO,

    VEHICLE_MONITORED_ALERT_NO_REDIRECT,
    VEHICLE_ALERT_NO_REDIRECT,
    VEHICLE_WARNING_NO_REDIRECT,
    VEHICLE_INFO_NO_REDIRECT,

    VEHICLE_REMINDER,

    ANNOUNCEMENT
}
