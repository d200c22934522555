/*
 * Holds one notification's title, message and payload. timestamp is the creation time in epoch
 * milliseconds, and NotificationComparator uses it to put older items first among equal
 * priorities.
 */
package app.notification.model;

public class NotificationItem {
    public String title;
    public String key;
    public String message;
    public NotificationPayload payload;

    public long timestamp;

    public NotificationItem() {
        this.key = null;
        this.title = null;
        this.message = null;
        this.payload = null;
        this.timestamp = System.currentTimeMillis();
    }
}
