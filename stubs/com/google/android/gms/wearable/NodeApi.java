// Stand-in for Google Play services wearable's com.google.android.gms.wearable.NodeApi (not served here): the
// nodes connected to this device, which is the one watch of the in-process data layer.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public final class NodeApi {

    public static final class GetConnectedNodesResult implements Result {
        private final Status status;
        private final List<Node> nodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    NodeApi() {
    }

    /**
     * When connected, this always returns the watch as the one node, whereas Play services lists
     * the nodes actually connected, which may be none.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult<>(new GetConnectedNodesResult(DataLayer.notConnected(),
                    Collections.<Node>emptyList()));
        }
        return new PendingResult<>(new GetConnectedNodesResult(new Status(Status.SUCCESS),
                Collections.singletonList(DataLayer.of(client).watch)));
    }
}
