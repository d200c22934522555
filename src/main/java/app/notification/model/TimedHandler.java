/*
 * Holds an Android Handler reference that stays null until a caller assigns it.
 */
package app.notification.model;

import android.os.Handler;

public class TimedHandler {
    public Handler handler = null;

    public TimedHandler() {
        long start = System.currentTimeMillis();

    }

    public TimedHandler(String className) {
        long start = System.currentTimeMillis();

    }
}
