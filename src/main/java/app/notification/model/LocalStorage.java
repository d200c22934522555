/*
 * Wraps a private SharedPreferences file. The constructor does not set instance, so callers must
 * assign it before NotificationManager2.dismiss needs it.
 */
package app.notification.model;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage {
    public static LocalStorage instance;
    public final SharedPreferences preferences;

    public LocalStorage(Context ctx) {
        this.preferences = ctx.getSharedPreferences("FORD_LOCAL_STORAGE", Context.MODE_PRIVATE);
    }
}
