// Stand-in for Google Play services wearable's com.google.android.gms.wearable.Node (not served here): a device
// of the in-process data layer (this phone, and the one watch connected to it).
package com.google.android.gms.wearable;

public final class Node {
    private final String id;
    private final boolean nearby;

    Node(String id, boolean nearby) {
        this.id = id;
        this.nearby = nearby;
    }

    public String getId() {
        return id;
    }

    public boolean isNearby() {
        return nearby;
    }
}
