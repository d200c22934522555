// Stand-in for Google Play services wearable's com.google.android.gms.wearable.DataItem (not served here): a
// data item kept by the data layer at its uri (wear://<node>/<path>).
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {
    private final Uri uri;
    private final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
