// Stand-in for Google Play services wearable's com.google.android.gms.wearable.Asset (not served here): a blob
// carried in a DataMap; its bytes are read back through DataApi.getFdForAsset.
package com.google.android.gms.wearable;

public final class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data.clone());
    }

    public byte[] getData() {
        return data;
    }
}
