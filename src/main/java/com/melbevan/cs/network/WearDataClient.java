/*
 * Wraps a Google API client with the Wearable API for the watch side, sending path-named messages
 * to the phone. sendMessage looks up nodes advertising the handheld_device capability, picks the
 * first nearby one and sends the path with an optional payload, then runs the success or failure
 * runnable from the send status. The eight public send methods map one-to-one onto the paths
 * MobileListenerService switches on, with tracking data packed as JSON and timing as a long. The
 * client is started by connect, and the constructor's runnable runs each time a connection
 * completes.
 */
package com.melbevan.cs.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "simple" proxy interface to the Google API client.
 */
public class WearDataClient {

    public static final String TAG = WearDataClient.class.getName();

    /**
     * Shared do-nothing callback put in place of a missing onSuccess or onFailure by the send
     * methods that accept nulls.
     */
    public static final Runnable noopRunnable;

    static {
        noopRunnable = new NoopRunnable();
    }

    public final Context mContext;

    public final GoogleApiClient googleApiClient;

    /**
     * onConnected runs from the client's connection callback after each successful connect; a
     * suspended connection is ignored.
     */
    public WearDataClient(final Context context, final Runnable onConnected) {
        this.mContext = context;
        this.googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle connectionHint) {
                                onConnected.run();
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                            }
                        }).build();
    }

    /**
     * Builds the JSON that MobileListenerService.sendTrackingInformation parses: hardware name,
     * SDK level, Play services version and the given tracking path; if Play services is not
     * installed the version is sent as 0.
     */
    private String packageTrackingInfoIntoJsonString(String trackingInfo) {
        JSONObject jsonObject = new JSONObject();
        int versionNumber = 0;
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.google.android.gms", 0);
            versionNumber = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("weardevicecodename", Build.HARDWARE);
            jsonObject.put("wearsdkversion", Build.VERSION.SDK_INT);
            jsonObject.put("playserviceversion", versionNumber);
            jsonObject.put("trackingpath", trackingInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();

    }

    /**
     * Returns the id of the first nearby node in the set's iteration order, or null when the set
     * is empty or no node is nearby.
     */
    private String pickBestNodeId(Set<Node> nodes) {
        // Only a nearby node is picked
        for (Node node : nodes) {
            if (node.isNearby()) {
                return node.getId();
            }
        }

        return null;
    }

    private void sendMessage(final String message, final Runnable onSuccess,
            final Runnable onFailure, final byte[] data) {

        // Sends target the handheld_device capability, the same name the capability listener
        // methods register for.
        final String capability = "handheld_device";
        PendingResult<CapabilityApi.GetCapabilityResult> capabilityResult = Wearable.CapabilityApi
                .getCapability(this.googleApiClient, capability,
                        CapabilityApi.FILTER_ALL);

        capabilityResult
                .setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {

                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult result) {

                        // Node lookup and sending both finish asynchronously, so onSuccess or
                        // onFailure runs later in a result callback rather than inside
                        // sendMessage.
                        final Set<Node> nodes = result.getCapability()
                                .getNodes();
                        final String nodeId;

                        nodeId = pickBestNodeId(nodes);

                        PendingResult<MessageApi.SendMessageResult> pendingResult = Wearable.MessageApi
                                .sendMessage(WearDataClient.this.googleApiClient,
                                        nodeId, message, data);

                        pendingResult
                                .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                    @Override
                                    public void onResult(
                                            MessageApi.SendMessageResult sendMessageResult) {
                                        Status status = sendMessageResult
                                                .getStatus();
                                        // The status covers only the send itself; the outcome of a
                                        // vehicle action comes back from the phone as a separate
                                        // success or failure message.
                                        boolean isSuccessful = status
                                                .isSuccess();
                                        (isSuccessful ? onSuccess : onFailure)
                                                .run();
                                    }
                                });

                    }
                });

    }

    public void addConnectionListener(GoogleApiClient.OnConnectionFailedListener listener) {
        this.googleApiClient.registerConnectionFailedListener(listener);
    }

    /**
     * Capability listeners are scoped to handheld_device, so they hear only changes among nodes
     * offering it.
     */
    public void addListener(CapabilityApi.CapabilityListener listener) {
        final String capability = "handheld_device";
        Wearable.CapabilityApi.addCapabilityListener(this.googleApiClient,
                listener, capability);
    }

    public void addListener(DataApi.DataListener listener) {
        Wearable.DataApi.addListener(this.googleApiClient, listener);
    }

    public void addListener(MessageApi.MessageListener listener) {
        Wearable.MessageApi.addListener(this.googleApiClient, listener);
    }

    public void connect() {
        this.googleApiClient.connect();
    }

    public void disconnect() {
        this.googleApiClient.disconnect();
    }

    public void getAssetFd(Asset asset,
            ResultCallback<DataApi.GetFdForAssetResult> resultCallback) {
        PendingResult<DataApi.GetFdForAssetResult> pendingResult = Wearable.DataApi
                .getFdForAsset(this.googleApiClient, asset);
        pendingResult.setResultCallback(resultCallback);
    }

    public void getCapabilitiesOnNetwork(
            ResultCallback<CapabilityApi.GetCapabilityResult> resultCallback) {
        String capability = "handheld_device";
        PendingResult<CapabilityApi.GetCapabilityResult> pendingResult = Wearable.CapabilityApi
                .getCapability(this.googleApiClient, capability,
                        CapabilityApi.FILTER_ALL);
        pendingResult.setResultCallback(resultCallback);
    }

    public void getDataItems(ResultCallback<DataItemBuffer> resultCallback) {
        PendingResult<DataItemBuffer> pendingResult = Wearable.DataApi
                .getDataItems(this.googleApiClient);
        pendingResult.setResultCallback(resultCallback);
    }

    public void removeConnectionListener(GoogleApiClient.OnConnectionFailedListener listener) {
        this.googleApiClient.unregisterConnectionFailedListener(listener);
    }

    public void removeListener(CapabilityApi.CapabilityListener listener) {
        String capability = "handheld_device";
        Wearable.CapabilityApi.removeCapabilityListener(this.googleApiClient,
                listener, capability);
    }

    public void removeListener(DataApi.DataListener listener) {
        Wearable.DataApi.removeListener(this.googleApiClient, listener);
    }

    public void removeListener(MessageApi.MessageListener listener) {
        Wearable.MessageApi.removeListener(this.googleApiClient, listener);
    }

    public void sendDataRefresh(Runnable onSuccess, Runnable onFailure) {
        // Null callbacks are replaced by noopRunnable so sendMessage always gets two runnables;
        // e.g. onSuccess given with onFailure null sends with a no-op failure.
        if (onSuccess == null || onFailure == null) {
            if (onSuccess == null && onFailure == null) {
                // Both are null
                sendMessage("/data/refresh", noopRunnable, noopRunnable, null);
            } else {
                // One is null
                if (onFailure == null) {
                    onFailure = noopRunnable;
                } else {
                    onSuccess = noopRunnable;
                }
                sendMessage("/data/refresh", onSuccess, onFailure, null);
            }
        } else {
            // Neither are null
            sendMessage("/data/refresh", onSuccess, onFailure, null);
        }
    }

    public void sendLock(Runnable onSuccess, Runnable onFailure) {
        sendMessage("/action/lock", onSuccess, onFailure, null);
    }

    public void sendStartEngine(Runnable onSuccess, Runnable onFailure) {
        sendMessage("/action/start_engine", onSuccess, onFailure, null);
    }

    public void sendStartLogin(Runnable onSuccess, Runnable onFailure) {
        sendMessage("/start/login", onSuccess, onFailure, null);
    }

    public void sendStopEngine(Runnable onSuccess, Runnable onFailure) {
        sendMessage("/action/stop_engine", onSuccess, onFailure, null);
    }

    public void sendTrackingData(String jsonTrackingInfo, Runnable onSuccess,
            Runnable onFailure) {
        byte[] jsonTrackingInfoEncoded;
        try {
            // The caller's string becomes the trackingpath field of the packaged JSON, which is
            // then UTF-8 encoded as the payload.
            jsonTrackingInfoEncoded = packageTrackingInfoIntoJsonString(
                    jsonTrackingInfo).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If encoding fails nothing is sent and neither callback runs.
            return;
        }
        if (onSuccess == null || onFailure == null) {
            if (onSuccess == null && onFailure == null) {
                // Both are null
                sendMessage("/data/analytics/data", noopRunnable, noopRunnable,
                        jsonTrackingInfoEncoded);
            } else {
                // One is null
                if (onFailure == null) {
                    onFailure = noopRunnable;
                } else {
                    onSuccess = noopRunnable;
                }
                sendMessage("/data/analytics/data", onSuccess, onFailure,
                        jsonTrackingInfoEncoded);
            }
        } else {
            // Neither are null
            sendMessage("/data/analytics/data", onSuccess, onFailure,
                    jsonTrackingInfoEncoded);
        }
    }

    public void sendTrackingTiming(long time, Runnable onSuccess,
            Runnable onFailure) {
        byte[] bytesForTime;
        // The long is written big-endian at the front of the buffer and the whole backing array is
        // sent; MobileListenerService reads back the first eight bytes.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE);
        buffer.putLong(time);
        bytesForTime = buffer.array();
        if (onSuccess == null || onFailure == null) {
            if (onSuccess == null && onFailure == null) {
                // Both are null
                sendMessage("/data/analytics/timing", noopRunnable,
                        noopRunnable, bytesForTime);
            } else {
                // One is null
                if (onFailure == null) {
                    onFailure = noopRunnable;
                } else {
                    onSuccess = noopRunnable;
                }
                sendMessage("/data/analytics/timing", onSuccess, onFailure,
                        bytesForTime);
            }
        } else {
            // Neither are null
            sendMessage("/data/analytics/timing", onSuccess, onFailure,
                    bytesForTime);
        }
    }

    public void sendUnlock(Runnable onSuccess, Runnable onFailure) {
        sendMessage("/action/unlock", onSuccess, onFailure, null);
    }

    /**
     * The private constructor keeps noopRunnable as the single shared instance.
     */
    public static final class NoopRunnable implements Runnable {

        private NoopRunnable() {
        }

        @Override
        public void run() {
            // noop
        }
    }
}
