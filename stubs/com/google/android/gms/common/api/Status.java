// Stand-in for Google Play services' com.google.android.gms.common.api.Status (not served here): the status
// code of an API call; codes up to 0 are success.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final int SUCCESS = 0;
    /** The client was not connected when the call was made. */
    public static final int API_NOT_CONNECTED = 17;
    /** The message's target node is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
