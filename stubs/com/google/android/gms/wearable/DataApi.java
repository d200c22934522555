// Stand-in for Google Play services wearable's com.google.android.gms.wearable.DataApi (not served here): puts
// and reads the data items kept by the in-process data layer; the listeners added here (the watch side)
// receive each put.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;

public final class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static final class DataItemResult implements Result {
        private final Status status;
        private final DataItem dataItem;

        DataItemResult(Status status, DataItem dataItem) {
            this.status = status;
            this.dataItem = dataItem;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DataItem getDataItem() {
            return dataItem;
        }
    }

    public static final class GetFdForAssetResult implements Result {
        private final Status status;
        private final byte[] data;

        GetFdForAssetResult(Status status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** The asset's bytes, or null when the call failed. */
        public InputStream getInputStream() {
            return data == null ? null : new ByteArrayInputStream(data);
        }
    }

    DataApi() {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) {
            return new PendingResult<>(new DataItemResult(DataLayer.notConnected(), null));
        }
        return new PendingResult<>(new DataItemResult(new Status(Status.SUCCESS),
                DataLayer.of(client).putDataItem(request)));
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        if (!client.isConnected()) {
            return new PendingResult<>(new DataItemBuffer(DataLayer.notConnected(),
                    Collections.<DataItem>emptyList()));
        }
        return new PendingResult<>(new DataItemBuffer(new Status(Status.SUCCESS), DataLayer.of(client).dataItems()));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        if (!client.isConnected()) {
            return new PendingResult<>(new GetFdForAssetResult(DataLayer.notConnected(), null));
        }
        return new PendingResult<>(new GetFdForAssetResult(new Status(Status.SUCCESS), asset.getData()));
    }

    /**
     * Both addListener and removeListener return nothing in this stub. The library's versions
     * return a PendingResult of Status.
     */
    public void addListener(GoogleApiClient client, DataListener listener) {
        DataLayer.of(client).dataListeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, DataListener listener) {
        DataLayer.of(client).dataListeners.remove(listener);
    }
}
