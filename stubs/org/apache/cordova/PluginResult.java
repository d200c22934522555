// Stand-in for Apache Cordova's PluginResult (cordova-android, not served here): a status and a message
// encoded as the JS bridge carries it (JSON text), with the keep-callback flag.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
    /** The ordinal is the status code the JS side receives. */
    public enum Status {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        ILLEGAL_ACCESS_EXCEPTION,
        INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION,
        IO_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    private final int status;
    private final String encodedMessage;
    private final Object message;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, (Object) null, "null");
    }

    public PluginResult(Status status, String message) {
        this(status, message, message == null ? "null" : JSONObject.quote(message));
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message, message == null ? "null" : message.toString());
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, message, message == null ? "null" : message.toString());
    }

    public PluginResult(Status status, int message) {
        this(status, message, Integer.toString(message));
    }

    public PluginResult(Status status, boolean message) {
        this(status, message, Boolean.toString(message));
    }

    private PluginResult(Status status, Object message, String encoded) {
        this.status = status.ordinal();
        this.message = message;
        this.encodedMessage = encoded;
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public int getStatus() {
        return status;
    }

    /** The message as JSON text: a quoted string, an object, an array, a number, a boolean or null. */
    public String getMessage() {
        return encodedMessage;
    }

    /** The message as it was given (String, JSONObject, JSONArray, Integer, Boolean or null). */
    public Object getValue() {
        return message;
    }

    public boolean isSuccess() {
        return status == Status.OK.ordinal() || status == Status.NO_RESULT.ordinal();
    }
}
