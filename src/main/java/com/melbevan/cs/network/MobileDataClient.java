/*
 * Talks to paired wearables through the Google Play Services Wearable API over a single
 * GoogleApiClient, which callers open with connect and close with disconnect. State is sent two
 * ways. Data items (status, location, ranges, vehicle, last trip, image) go through putDataMap
 * under fixed paths, so a newer put on the same path replaces the earlier item. One-off messages
 * (success, failure, error) go through sendMessage to one node id, or through broadcastMessage to
 * every connected node. All results arrive asynchronously and the result callbacks ignore them, so
 * senders never learn whether a delivery succeeded.
 */
package com.melbevan.cs.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.melbevan.cs.interfaces.NodeInformant;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 *  Used to send data from the mobile device to the Wearable device.
 *
 */
public class MobileDataClient{

    public static final String TAG = MobileDataClient.class.getName();

    /**
     * The same client backs every Wearable call here, so connect must be called before sending for
     * any of those calls to reach a device.
     */
    public final GoogleApiClient googleApiClient;


    public MobileDataClient(Context context){
        // The connection and failure callbacks are empty, so connection changes and failures are
        // not reported to anyone using this class.
        googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API)
                .addConnectionCallbacks(
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                        }
                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                    })
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                            }
                        })
                .build();
    }
    /**
     * Looks up the connected nodes first and then sends the same path and payload to each of them;
     * if no node is connected, nothing is sent.
     */
    private void broadcastMessage(final String path, final byte[] data) {
        Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                List<Node> nodes = getConnectedNodesResult.getNodes();
                if (nodes.size() > 0) {
                    for (int nodeNum = 0; nodeNum < nodes.size(); nodeNum++) {
                        Wearable.MessageApi.sendMessage(googleApiClient, nodes.get(nodeNum).getId(), path, data).setResultCallback(
                                new ResultCallback<MessageApi.SendMessageResult>() {
                                    @Override
                                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                    }
                                }
                        );
                    }
                }
            }
        });
    }

    /**
     * Converts the request into a put-data request; the Data Layer syncs it to the nodes, and the
     * empty callback discards the result.
     */
    private void putDataMap(final PutDataMapRequest request) {
        Wearable.DataApi.putDataItem(googleApiClient, request.asPutDataRequest())
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                    }
                });
    }
    /**
     * Sends only to the connected node whose id equals specifiedNode, using message as the message
     * path; if that node is not connected, the call does nothing and reports nothing.
     */
    private void sendMessage(final String message, final byte[] optData, final String specifiedNode){
        Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        List<Node> nodes = getConnectedNodesResult.getNodes();
                        for(int i = 0; i < nodes.size(); i++){
                                if(nodes.get(i).getId().equals(specifiedNode)){
                                    Wearable.MessageApi.sendMessage(
                                            googleApiClient, nodes.get(i).getId(), message, optData
                                    ).setResultCallback(
                                            new ResultCallback<MessageApi.SendMessageResult>() {
                                                @Override
                                                public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                                }
                                            }
                                    );
                            }
                        }
                    }
                }
        );
    }


    public void connect() {
        googleApiClient.connect();
    }

    public void disconnect() {
        googleApiClient.disconnect();
    }
    /**
     * Finds the message's source node among the connected nodes and passes that node's isNearby
     * flag, with the original event, to the listener; an unknown or disconnected source means the
     * listener is never called.
     */
    public void ensureInformationFromBT(final MessageEvent messageEvent, final NodeInformant mobileListener){

        Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                List<Node> nodes = getConnectedNodesResult.getNodes();
                if (nodes.size() > 0) {
                    for (int nodeNum = 0; nodeNum < nodes.size(); nodeNum++) {
                        if(nodes.get(nodeNum).getId().equals(messageEvent.getSourceNodeId())) {
                            mobileListener.executeBasedOnNodeProximity(nodes.get(nodeNum).isNearby(), messageEvent);
                        }
                    }
                }
            }
        });
    }
    public boolean isRequestedNodeNearby(final String nodeID){
        Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                List<Node> nodes = getConnectedNodesResult.getNodes();
                if (nodes.size() > 0) {
                    for (int nodeNum = 0; nodeNum < nodes.size(); nodeNum++) {
                        if(nodes.get(nodeNum).getId().equals(nodeID)) {
                            return;
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Both status messages carry no payload, so the path alone tells the receiver the outcome.
     */
    public void sendActionFailure(String nodeID) {
        sendMessage("/status/failure", null, nodeID);
    }

    public void sendActionSuccess(String nodeID) {
        sendMessage("/status/success", null, nodeID);
    }

    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality argument of 100 has no effect.
     * The bytes travel as an Asset under "vehicleimageasset" at /active/image.
     */
    public void sendActiveVehicleImage(Bitmap bitmap) {
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/active/image");
        final DataMap map = putDataMapRequest.getDataMap();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte [] byteArray = stream.toByteArray();

        map.putAsset("vehicleimageasset", Asset.createFromBytes(byteArray));

        putDataMap(putDataMapRequest);
    }

    public void sendActiveVehicleJson(String vehicleJson) {
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/active/vehicle");
        final DataMap map = putDataMapRequest.getDataMap();

        map.putString("vehiclejson", vehicleJson);

        putDataMap(putDataMapRequest);
    }

    public void sendErrorMessage(String errorMessage) {
        // Encodes the text with the platform default charset; this overload goes to every
        // connected node, while the next one targets a single node id.
        broadcastMessage("/status/error", errorMessage.getBytes());
    }

    public void sendErrorMessage(String errorMessage, String nodeID) {
        sendMessage("/status/error", errorMessage.getBytes(), nodeID);
    }

    /**
     * Publishes a status with every flag false except isEurope, a pendingAuth of 0 and a null
     * locale.
     */
    public void sendEuropeLockOut() {
        sendStatus(false, false, 0, false, false, true, null);
    }

    public void sendLastTripJson(String lastTripJson) {
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/last/trip");
        final DataMap map = putDataMapRequest.getDataMap();

        map.putString("lasttripjson", lastTripJson);

        putDataMap(putDataMapRequest);
    }

    public void sendLocation(String curLocation, float distance, String units) {
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/location");
        final DataMap map = putDataMapRequest.getDataMap();

        map.putString("address", curLocation);
        map.putFloat("distance", distance);
        map.putString("distanceUnit", units);

        putDataMap(putDataMapRequest);
    }

    /**
     * Overwrites the location, last trip, vehicle, gas range and EV range items with "NO_DATA"
     * markers and zero numbers, so the wearable's cached values are replaced rather than left
     * stale. The /status item is not touched.
     */
    public void sendNoDataAvailable() {
        sendLocation("NO_DATA", 0, "NO_DATA");
        sendLastTripJson("NO_DATA");
        sendActiveVehicleJson("NO_DATA");
        sendRangeGas(0, "NO_DATA", 0);
        // Unlike the other fields, timeToFull is sent as an empty string and the 24-hour
        // preference as "0", not "NO_DATA".
        sendRangeEv(0, "NO_DATA", 0, "NO_DATA", "", "0");
    }

    /**
     * Percent and distance go through as floats without any range check; the 24-hour preference
     * travels as a string, not a boolean.
     */
    public void sendRangeEv(float distance, String units, float percent, String status, String timeToFull, String is24Hour) {
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/range/ev");
        final DataMap map = putDataMapRequest.getDataMap();

        map.putFloat("distance", distance);
        map.putString("distanceUnit", units);
        map.putFloat("percent", percent);
        map.putString("chargeStatus", status);
        map.putString("timeToFullCharge", timeToFull);
        map.putString("pref24Hr", is24Hour);

        putDataMap(putDataMapRequest);
    }

    public void sendRangeGas(float distance, String units, float percent) {
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/range/gas");
        final DataMap map = putDataMapRequest.getDataMap();

        map.putFloat("distance", distance);
        map.putString("distanceUnit", units);
        map.putFloat("percent", percent);

        putDataMap(putDataMapRequest);
    }

    /**
     * Publishes every status field in one data item at /status, so each call replaces all of them
     * together; locale may be null, as both callers in this class pass.
     */
    public void sendStatus(boolean isAuthenticated, boolean hasGas, int pendingAuth, boolean hasGpsAccess, boolean hasRemoteCommandAccess, boolean isEurope, String locale) {
        final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/status");
        final DataMap map = putDataMapRequest.getDataMap();

        map.putBoolean("isAuthenticated", isAuthenticated);
        map.putBoolean("hasGas", hasGas);
        map.putInt("pendingAuth", pendingAuth);
        map.putBoolean("hasGpsAccess", hasGpsAccess);
        map.putBoolean("hasRemoteCommandAccess", hasRemoteCommandAccess);
        map.putBoolean("isEurope", isEurope);
        map.putString("locale", locale);

        putDataMap(putDataMapRequest);
    }

    /**
     * Same all-false status as the Europe lockout except that isEurope is also false, so a
     * receiver can only tell the two apart by that flag.
     */
    public void sendUserLogOut() {
        sendStatus(false, false, 0, false, false, false, null);
    }
}
