// Stand-in for Google Play services wearable's com.google.android.gms.wearable.DataMapItem (not served here):
// reads a DataItem's content as a DataMap.
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataMapItem {
    private final DataItem item;

    private DataMapItem(DataItem item) {
        this.item = item;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item);
    }

    public Uri getUri() {
        return item.getUri();
    }

    public DataMap getDataMap() {
        return item.getDataMap().copy();
    }
}
