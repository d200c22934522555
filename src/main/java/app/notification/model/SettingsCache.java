/*
 * getInstance creates the holder on the first call. Its data starts as an empty JSONObject that
 * callers read and change directly.
 */
package app.notification.model;

import org.json.JSONObject;

/**
 * Singleton holding a shared JSON object
 */
public class SettingsCache {
    public JSONObject data = new JSONObject();
    public static SettingsCache instance;

    public static SettingsCache getInstance() {
        if(instance == null) {
            instance = new SettingsCache();
        }
        return instance;
    }

    
}
