// Stand-in for Google Play services wearable's com.google.android.gms.wearable.Wearable (not served here): the
// entry to the in-process data layer's APIs.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final CapabilityApi CapabilityApi = new CapabilityApi();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
