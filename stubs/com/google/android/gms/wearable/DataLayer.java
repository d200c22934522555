// Part of the stand-in for Google Play services wearable (not served here): the in-process data layer of one
// application. It has two nodes: this phone (the app's own device) and one connected, nearby watch.
// A message to the phone is delivered to the app's WearableListenerService found through the manifest
// (intent filter action MESSAGE_RECEIVED, data wear://<source>/<path>), created once as Android creates a
// service; a message to the watch is delivered to the listeners added through MessageApi. Data items are
// kept per path (a later put replaces the earlier) and each put is delivered to the DataApi listeners.
// Deliveries run on the main looper.
package com.google.android.gms.wearable;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class DataLayer {
    private static DataLayer current;

    final Node phone = new Node("phone", true);
    final Node watch = new Node("watch", true);
    final List<MessageApi.MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    final List<DataApi.DataListener> dataListeners = new CopyOnWriteArrayList<>();
    final Map<CapabilityApi.CapabilityListener, String> capabilityListeners = new ConcurrentHashMap<>();

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, DataItem> items = new LinkedHashMap<>();
    private final Map<String, WearableListenerService> services = new HashMap<>();
    private int nextRequestId = 1;

    private DataLayer(Context app) {
        this.app = app;
    }

    /** One data layer per application: a new application (a new process) starts with an empty one. */
    static synchronized DataLayer of(GoogleApiClient client) {
        Context app = client.getContext();
        if (current == null || current.app != app) {
            current = new DataLayer(app);
        }
        return current;
    }

    static Status notConnected() {
        return new Status(Status.API_NOT_CONNECTED);
    }

    /** Returns the request id, or -1 when nodeId is no node of the data layer. */
    synchronized int sendMessage(String nodeId, String path, byte[] data) {
        final int requestId = nextRequestId++;
        if (phone.getId().equals(nodeId)) {
            final MessageEvent event = new MessageEvent(requestId, path, data, watch.getId());
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (WearableListenerService service : servicesFor(event)) {
                        service.onMessageReceived(event);
                    }
                }
            });
        } else if (watch.getId().equals(nodeId)) {
            final MessageEvent event = new MessageEvent(requestId, path, data, phone.getId());
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (MessageApi.MessageListener listener : messageListeners) {
                        listener.onMessageReceived(event);
                    }
                }
            });
        } else {
            return -1;
        }
        return requestId;
    }

    synchronized DataItem putDataItem(PutDataRequest request) {
        final DataItem item = new DataItem(Uri.parse("wear://" + phone.getId() + request.getPath()),
                request.getDataMap().copy());
        items.put(request.getPath(), item);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (DataApi.DataListener listener : dataListeners) {
                    listener.onDataChanged(new DataEventBuffer(
                            Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                }
            }
        });
        return item;
    }

    synchronized List<DataItem> dataItems() {
        return new ArrayList<>(items.values());
    }

    CapabilityInfo capability(String name) {
        Set<Node> nodes = new LinkedHashSet<>();
        int id = app.getResources().getIdentifier("android_wear_capabilities", "array", app.getPackageName());
        if (id != 0 && Arrays.asList(app.getResources().getStringArray(id)).contains(name)) {
            nodes.add(phone);
        }
        return new CapabilityInfo(name, nodes);
    }

    /** The app's services whose manifest intent filter takes this message, each created on first use. */
    private List<WearableListenerService> servicesFor(MessageEvent event) {
        Intent intent = new Intent(WearableListenerService.MESSAGE_RECEIVED)
                .setData(Uri.parse("wear://" + event.getSourceNodeId() + event.getPath()))
                .setPackage(app.getPackageName());
        List<WearableListenerService> found = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            String name = info.serviceInfo.name;
            WearableListenerService service = services.get(name);
            if (service == null) {
                try {
                    service = (WearableListenerService) Class.forName(name, true, app.getClassLoader())
                            .getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create service " + name, e);
                }
                Application application = (Application) app;
                service.attach(application.getBaseContext(), ActivityThread.currentActivityThread(), name, null,
                        application, null);
                service.onCreate();
                services.put(name, service);
            }
            found.add(service);
        }
        return found;
    }
}
