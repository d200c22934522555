/*
 * Plays the watch in tests. A WearDataClient is connected on construction with this object
 * registered as both data and message listener, so tests read what the phone put or sent straight
 * from the fields here. Tests call client methods and then use await, which spins the main looper
 * until a condition holds.
 */
package com.melbevan.cs.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The watch side in tests: a WearDataClient whose listeners keep what the phone puts and sends. */
final class Watch implements DataApi.DataListener, MessageApi.MessageListener {
    /**
     * The watch's own client, used by tests to send requests and fetch assets.
     */
    final WearDataClient client;
    /** The latest data map per path. */
    final Map<String, DataMap> data = new LinkedHashMap<>();
    /**
     * Message paths in arrival order; messageTexts holds each payload at the same index.
     */
    final List<String> messages = new ArrayList<>();
    final List<String> messageTexts = new ArrayList<>();

    Watch(Context context) {
        client = new WearDataClient(context, WearDataClient.noopRunnable);
        // The casts pick the addListener overload, since this class implements both listener
        // types.
        client.addListener((DataApi.DataListener) this);
        client.addListener((MessageApi.MessageListener) this);
        // Connects only after both listeners are added, so nothing arrives unheard.
        client.connect();
    }

    @Override
    public void onDataChanged(DataEventBuffer events) {
        for (DataEvent event : events) {
            // Keyed by URI path alone, so a later item on the same path replaces the earlier map.
            data.put(event.getDataItem().getUri().getPath(), DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
        }
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        messages.add(event.getPath());
        // A null payload is kept as null so both lists stay the same length.
        messageTexts.add(event.getData() == null ? null : new String(event.getData()));
    }

    /** Runs the main looper (and lets background tasks run) until done, for at most 10 s. */
    static void await(BooleanSupplier done) {
        // A wall-clock deadline: idling the looper does not move it forward.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause gives background threads time to finish and post results before
                // the next check.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
