// Stand-in for Google Play services wearable's com.google.android.gms.wearable.CapabilityApi (not served
// here): finds the nodes that declare a capability. This phone declares the capabilities its app lists in
// res/values/wear.xml (string-array android_wear_capabilities).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class CapabilityApi {
    public static final int FILTER_ALL = 0;

    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public static final class GetCapabilityResult implements Result {
        private final Status status;
        private final CapabilityInfo capability;

        GetCapabilityResult(Status status, CapabilityInfo capability) {
            this.status = status;
            this.capability = capability;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public CapabilityInfo getCapability() {
            return capability;
        }
    }

    CapabilityApi() {
    }

    /** Every node of the data layer is reachable, so both filters give the same nodes. */
    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability,
            int nodeFilter) {
        if (!client.isConnected()) {
            return new PendingResult<>(new GetCapabilityResult(DataLayer.notConnected(),
                    new CapabilityInfo(capability, Collections.<Node>emptySet())));
        }
        return new PendingResult<>(new GetCapabilityResult(new Status(Status.SUCCESS),
                DataLayer.of(client).capability(capability)));
    }

    /** The nodes of the in-process data layer never change, so a listener is kept but never called. */
    public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        DataLayer.of(client).capabilityListeners.put(listener, capability);
    }

    public void removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        DataLayer.of(client).capabilityListeners.remove(listener);
    }
}
