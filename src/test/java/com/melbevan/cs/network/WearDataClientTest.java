/*
 * Takes one WearDataClient through its whole life in a single test. Sends fail before connect, the
 * connect callback runs once, and the phone's capability node is found as nearby. Once a Watch
 * listens, items and messages from a MobileDataClient reach it and stay readable, until its
 * listeners are removed. idle runs after each step so queued callbacks have fired before the
 * checks.
 */
package com.melbevan.cs.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearDataClientTest {

    /**
     * Runs the tasks queued on the main looper so pending callbacks finish before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchLibraryReachesThePhone() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // One-element arrays let the callbacks update values the test reads afterwards.
        int[] connected = new int[1];
        List<String> outcomes = new ArrayList<>();
        // The second argument runs on connect, counted here.
        WearDataClient client = new WearDataClient(app, () -> connected[0]++);

        // Not connected yet: the send fails.
        client.sendLock(() -> outcomes.add("ok"), () -> outcomes.add("failed"));
        idle();
        // Only the failure callback ran.
        assertEquals(asList("failed"), outcomes);

        client.connect();
        idle();
        assertEquals(1, connected[0]);
        // The phone declares handheld_device and is nearby: messages reach it.
        Set<Node>[] nodes = new Set[1];
        // The node set is captured inside the callback and is read only after the idle below.
        client.getCapabilitiesOnNetwork(result -> nodes[0] = result.getCapability().getNodes());
        client.sendDataRefresh(() -> outcomes.add("ok"), null);
        idle();
        assertEquals(1, nodes[0].size());
        assertTrue(nodes[0].iterator().next().isNearby());
        // The refresh's success is added after the earlier failure.
        assertEquals(asList("failed", "ok"), outcomes);

        // What the phone puts and sends reaches the watch's listeners, and stays readable.
        Watch watch = new Watch(app);
        // The phone side, connected so its puts and sends reach the watch.
        MobileDataClient phone = new MobileDataClient(app);
        phone.connect();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        phone.sendLastTripJson("NO_DATA");
        // Becomes an asset on /active/image, later compared with this PNG encoding.
        phone.sendActiveVehicleImage(bitmap);
        phone.sendErrorMessage("Server down");
        idle();
        assertEquals("NO_DATA", watch.data.get("/last/trip").getString("lasttripjson"));
        assertEquals(asList("/status/error"), watch.messages);
        assertEquals(asList("Server down"), watch.messageTexts);

        List<String> paths = new ArrayList<>();
        // Lists every stored item path, showing that the puts stay stored beyond the listener
        // callback.
        client.getDataItems(buffer -> {
            for (DataItem item : buffer) {
                paths.add(item.getUri().getPath());
            }
        });
        byte[][] image = new byte[1][];
        client.getAssetFd(watch.data.get("/active/image").getAsset("vehicleimageasset"), result -> {
            try {
                image[0] = result.getInputStream().readAllBytes();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        idle();
        assertTrue(paths.containsAll(asList("/status", "/last/trip", "/active/image")));
        // The bytes equal the PNG encoding exactly, so the image is not re-encoded on the way.
        assertArrayEquals(png.toByteArray(), image[0]);

        // Removed listeners hear nothing more.
        watch.client.removeListener((com.google.android.gms.wearable.DataApi.DataListener) watch);
        watch.client.removeListener((com.google.android.gms.wearable.MessageApi.MessageListener) watch);
        phone.sendLastTripJson("{}");
        phone.sendErrorMessage("Again");
        idle();
        // Still the first value and a single message, so removal stopped delivery.
        assertEquals("NO_DATA", watch.data.get("/last/trip").getString("lasttripjson"));
        assertEquals(1, watch.messages.size());
    }
}
