/*
 * Tests NotificationManager2, a singleton: how its notifications sort under
 * NotificationComparator, how update replaces an item's fields, and how dismiss removes an item
 * and records it in LocalStorage. Tests fill the manager's map directly through add and reset the
 * shared state in tearDown. Further cases cover a payload type that NotificationType does not
 * know, an update for an unknown id, and a dismiss made while storage is missing.
 */
package app.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.cache.StationCache;
import app.core.strings.NotificationPopup;

import app.notification.model.LocalStorage;
import app.notification.model.NotificationItem;
import app.notification.model.NotificationPayload;
import app.notification.model.NotificationType;

import com.melbevan.mfm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationManager2Test {
    private final NotificationManager2 manager = NotificationManager2.getInstance();

    @After
    public void tearDown() {
        // The manager and LocalStorage.instance live for the whole JVM, so both are reset to keep
        // one test's items and storage from reaching the next.
        manager.notifications.clear();
        LocalStorage.instance = null;
    }

    /**
     * Puts the item straight into the map under id, skipping the manager's own add path; the title
     * is set to the id so sorted() can report the order by title.
     */
    private NotificationItem add(String id, String payload, long timestamp) throws Exception {
        NotificationItem item = new NotificationItem();
        item.title = id;
        item.payload = new NotificationPayload(new JSONObject(payload));
        item.timestamp = timestamp;
        manager.notifications.put(id, item);
        return item;
    }

    private List<String> sorted() {
        List<NotificationItem> items = new ArrayList<>(manager.notifications.values());
        // Sorts a copy of the values, so the manager's map stays unchanged.
        Collections.sort(items, new NotificationComparator(manager));
        List<String> titles = new ArrayList<>();
        for (NotificationItem item : items) titles.add(item.title);
        return titles;
    }

    @Test
    public void ordersUpdatesAndDismisses() throws Exception {
        add("info", "{type:'VEHICLE_INFO'}", 100);
        add("newAlert", "{type:'VEHICLE_ALERT',id:7}", 300);
        add("command", "{type:'COMMAND_PROGRESS',progress:10}", 50);
        add("oldAlert", "{type:'ANNOUNCEMENT'}", 200);
        // The expected order does not follow timestamps: the ANNOUNCEMENT from 200 comes ahead of
        // the alert from 300, and the info from 100 comes last, so the comparator ranks by more
        // than time.
        assertEquals(List.of("oldAlert", "newAlert", "command", "info"), sorted());

        NotificationItem update = new NotificationItem();
        update.title = "info";
        update.message = "Done";
        update.payload = new NotificationPayload(new JSONObject("{type:'COMMAND_SUCCESS',priority:0}"));
        // update keeps the item under its id but takes the new message and payload; the redirect
        // value "activity" comes from the new type and is not set in the JSON.
        manager.update("info", update);
        NotificationItem info = manager.get("info");
        assertEquals("Done", info.message);
        assertEquals(NotificationType.COMMAND_SUCCESS, info.payload.type);
        assertEquals("activity", info.payload.redirect);
        // After the update to COMMAND_SUCCESS with priority 0, the former info item sorts first.
        assertEquals("info", sorted().get(0));

        LocalStorage.instance = new LocalStorage(RuntimeEnvironment.getApplication());
        manager.dismiss("newAlert");
        manager.dismiss("command");
        assertFalse(manager.notifications.containsKey("newAlert"));
        // The dismissed alert is stored under its type and id joined by a dot, with the payload's
        // id kept inside the stored JSON.
        JSONObject kept = new JSONObject(LocalStorage.instance.preferences.getString("VEHICLE_ALERT.7", null));
        assertEquals(7, kept.getInt("id"));
        // Only one entry is stored although two items were dismissed, so dismissing the
        // COMMAND_PROGRESS item without an id stores nothing.
        assertEquals(1, LocalStorage.instance.preferences.getAll().size());
        assertEquals(List.of("info", "oldAlert"), sorted());
    }

    @Test
    public void unknownTypeIsLeftOutAndStillShown() throws Exception {
        NotificationItem item = add("Recall", "{type:'VEHICLE_RECALL',id:5}", 1);
        // VEHICLE_RECALL is not a NotificationType value, so the type parses to null and the
        // payload has no key.
        assertNull(item.payload.type);
        assertNull(item.payload.getKey());
        // Even without a type, refreshing the cache and idling the looper shows the item in the
        // popup's first banner, with its title as the message.
        StationCache.getInstance().refreshNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        View banner = NotificationPopup.getInstance().notificationViews.get(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Recall", ((TextView) banner.findViewById(R.id.notificationMessage)).getText().toString());
    }

    @Test
    public void unknownIdsAndMissingStorageFail() throws Exception {
        try {
            // Updating an id the manager does not hold must throw IllegalArgumentException; fail()
            // is reached only if it does not.
            manager.update("nope", new NotificationItem());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        add("keyed", "{type:'VEHICLE_WARNING_NO_REDIRECT',id:3}", 1);
        assertNull(manager.get("keyed").payload.redirect);
        // FordApplication (the manifest's application) made the storage: take it away.
        LocalStorage.instance = null;
        try {
            manager.dismiss("keyed");
            fail();
        } catch (RuntimeException expected) {
            // The failed dismiss leaves the item in the manager.
            assertEquals("keyed", manager.get("keyed").title);
        }
    }
}
