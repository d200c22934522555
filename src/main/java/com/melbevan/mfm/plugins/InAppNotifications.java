/*
 * Keeps in-app notifications in the NotificationManager2 store and their expiry timers in the
 * StationCache timers map, driven by calls from the web layer. Adding builds an item with a fresh
 * UUID, skips or merges it by payload key, records a per-vin flag in SettingsCache and schedules
 * removal after the payload timeout. Updating replaces an item and reschedules its timer, and
 * removing is left to the cache. The add callback is kept open for later results.
 */
package com.melbevan.mfm.plugins;

import android.os.Handler;

import app.cache.RemoveStationRunnable;
import app.cache.RemoveStationTask;
import app.cache.StationCache;
import app.core.security.NotificationManager2;
import app.notification.model.LocalStorage;
import app.notification.model.NotificationItem;
import app.notification.model.NotificationPayload;
import app.notification.model.SettingsCache;
import app.notification.model.TimedHandler;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppNotifications extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        String id;
        NotificationManager2 manager;
        NotificationItem item;
        StationCache cache = StationCache.getInstance();
        PluginResult result;

        if ("addNotification".equals(action)) {
            String title = args.getString(0);
            String body = args.getString(1);
            String payload = args.getString(2);

            // A payload that is not a JSON object throws JSONException here, before any state
            // changes.
            JSONObject jsonPayload = new JSONObject(payload);
            manager = NotificationManager2.getInstance();
            item = new NotificationItem();
            item.title = title;
            item.message = body;
            item.payload = new NotificationPayload(jsonPayload);
            // The random UUID becomes the id only if the item is inserted; a skip or merge
            // discards it.
            String newId = UUID.randomUUID().toString();
            item.key = newId;

            // A keyed payload is skipped when already stored locally, and reuses the id of a shown one with the same key
            id = null;
            boolean isNew = true;
            String key = item.payload.getKey();
            if (key != null) {
                LocalStorage storage = LocalStorage.instance;
                if (storage == null) {
                    throw new RuntimeException("LocalStorage singleton has not been initialized");
                }
                // Stored text that fails to parse as JSON counts as absent, so the in-memory list
                // is searched instead.
                String storedJson = storage.preferences.getString(key, null);
                JSONObject stored;
                if (storedJson != null) {
                    try {
                        stored = new JSONObject(storedJson);
                    } catch (JSONException je) {
                        stored = null;
                    }
                } else {
                    stored = null;
                }
                if (stored != null) {
                    isNew = false;
                } else {
                    // If a listed item carries the same key, the new item is dropped and the
                    // existing id is returned. For example, a second add with key k while the
                    // first is still listed returns the first id.
                    for (NotificationItem existing : manager.notifications.values()) {
                        if (key.equals(existing.payload.getKey())) {
                            id = existing.key;
                            isNew = false;
                            break;
                        }
                    }
                }
            }
            if (isNew) {
                manager.notifications.put(newId, item);
                id = newId;
            }

            // A skipped notification returns an empty string and leaves the list, flags and timers
            // untouched.
            if (id == null) {
                id = "";
            } else {
                cache.refreshNotifications();
                try {
                    // COMMAND_PROGRESS payloads mark their vin true and any other type marks it
                    // false. A payload lacking type or vin throws JSONException, which is caught,
                    // so the flag stays unchanged.
                    if (jsonPayload.get("type").equals("COMMAND_PROGRESS")) {
                        if (jsonPayload.get("vin") != null) {
                            SettingsCache.getInstance().data.put(jsonPayload.get("vin").toString(), true);
                        }
                    } else {
                        if (jsonPayload.get("vin") != null) {
                            SettingsCache.getInstance().data.put(jsonPayload.get("vin").toString(), false);
                        }
                    }
                } catch (JSONException je) {
                    je.getMessage();
                }
                TimedHandler timedObject = new TimedHandler(id);
                // The timeout comes from the entry stored under id, so on a merge it is the
                // earlier item's timeout, not the new payload's. It is used as a delay in
                // milliseconds.
                NotificationPayload shownPayload = manager.get(id).payload;
                if (shownPayload.timeout != null) {
                    Handler h = new Handler();
                    h.postDelayed(new RemoveStationRunnable(cache, id), shownPayload.timeout.intValue());
                    timedObject.handler = h;
                }
                // A matched key replaces its earlier entry, whose timer must not remove this one.
                TimedHandler replaced = cache.timers.get(id);
                if (replaced != null && replaced.handler != null) {
                    replaced.handler.removeCallbacksAndMessages(null);
                }
                cache.timers.put(id, timedObject);
            }
            // Keeping the callback open lets further results be sent on it later.
            result = new PluginResult(PluginResult.Status.OK, id);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        } else if ("updateNotification".equals(action)) {
            id = args.getString(0);
            String title = args.getString(1);
            String body = args.getString(2);
            String payload = args.getString(3);

            // Unlike add, update does no key check and uses the caller's id as given.
            JSONObject jsonPayload = new JSONObject(payload);
            manager = NotificationManager2.getInstance();
            item = new NotificationItem();
            item.title = title;
            item.message = body;
            item.payload = new NotificationPayload(jsonPayload);
            try {
                if (jsonPayload.get("type").equals("COMMAND_PROGRESS")) {
                    if (jsonPayload.get("vin") != null) {
                        SettingsCache.getInstance().data.put(jsonPayload.get("vin").toString(), true);
                    }
                } else {
                    if (jsonPayload.get("vin") != null) {
                        SettingsCache.getInstance().data.put(jsonPayload.get("vin").toString(), false);
                    }
                }
            } catch (JSONException je) {
                je.getMessage();
            }
            try {
                // A missing type or vin leaves the flag as it was; the update and the timer
                // reschedule still happen.
                manager.update(id, item);

                // The timeout is read back from the stored item after the update.
                Integer timer = manager.get(id).payload.timeout;
                if (timer != null) {
                    TimedHandler timedObject = cache.timers.get(id);
                    // With no timer entry for this id nothing is rescheduled, even if the new
                    // payload has a timeout. An existing handler is reused after its pending
                    // removals are cleared, so only the new delay applies.
                    if (timedObject != null) {
                        // Clear any existing callbacks
                        Handler h = timedObject.handler;
                        if (h != null) {
                            h.removeCallbacksAndMessages(null);
                        } else {
                            h = new Handler();
                        }
                        h.postDelayed(new RemoveStationTask(cache, id), timer.intValue());
                        timedObject.handler = h;
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from this block is swallowed, so the list is still
                // refreshed and success is still reported.
                e.getMessage();
            }

            cache.refreshNotifications();
            callbackContext.success();
            return true;
        } else if ("removeNotification".equals(action)) {
            id = args.getString(0);
            // Removal is left entirely to the cache, and success is reported for any id.
            cache.removeNotification(id);
            callbackContext.success();
            return true;
        } else {
            return false;
        }
    }
}
