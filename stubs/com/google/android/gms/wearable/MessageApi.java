// Stand-in for Google Play services wearable's com.google.android.gms.wearable.MessageApi (not served here):
// sends a message to a node of the in-process data layer. A message to this phone reaches the app's
// WearableListenerService; a message to the watch reaches the listeners added here (the watch side).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public static final class SendMessageResult implements Result {
        private final Status status;
        private final int requestId;

        SendMessageResult(Status status, int requestId) {
            this.status = status;
            this.requestId = requestId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public int getRequestId() {
            return requestId;
        }
    }

    MessageApi() {
    }

    /** Fails with Status.TARGET_NODE_NOT_CONNECTED when nodeId is not a node of the data layer. */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
            byte[] data) {
        if (!client.isConnected()) {
            return new PendingResult<>(new SendMessageResult(DataLayer.notConnected(), -1));
        }
        int requestId = DataLayer.of(client).sendMessage(nodeId, path, data);
        return new PendingResult<>(new SendMessageResult(
                new Status(requestId < 0 ? Status.TARGET_NODE_NOT_CONNECTED : Status.SUCCESS), requestId));
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        DataLayer.of(client).messageListeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        DataLayer.of(client).messageListeners.remove(listener);
    }
}
