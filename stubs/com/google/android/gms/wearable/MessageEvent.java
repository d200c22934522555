// Stand-in for Google Play services wearable's com.google.android.gms.wearable.MessageEvent (not served
// here): a message as its receiver gets it.
package com.google.android.gms.wearable;

/**
 * A final class here, whereas Play services declares MessageEvent as an interface.
 */
public final class MessageEvent {
    private final int requestId;
    private final String path;
    private final byte[] data;
    private final String sourceNodeId;

    MessageEvent(int requestId, String path, byte[] data, String sourceNodeId) {
        this.requestId = requestId;
        this.path = path;
        this.data = data;
        this.sourceNodeId = sourceNodeId;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    @Override
    public String toString() {
        return "MessageEvent[" + requestId + ", " + path + " from " + sourceNodeId + "]";
    }
}
