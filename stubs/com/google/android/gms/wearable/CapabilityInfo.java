// Stand-in for Google Play services wearable's com.google.android.gms.wearable.CapabilityInfo (not served
// here): a capability and the nodes that declare it.
package com.google.android.gms.wearable;

import java.util.Collections;
import java.util.Set;

public final class CapabilityInfo {
    private final String name;
    private final Set<Node> nodes;

    CapabilityInfo(String name, Set<Node> nodes) {
        this.name = name;
        this.nodes = Collections.unmodifiableSet(nodes);
    }

    public String getName() {
        return name;
    }

    public Set<Node> getNodes() {
        return nodes;
    }
}
