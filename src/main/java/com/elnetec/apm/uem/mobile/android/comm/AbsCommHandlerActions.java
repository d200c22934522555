/*
 * Provides the shared HTTP helpers that request executors build on: URL-encoding path parts,
 * packing a response code and body into an Android Message, passing that message to
 * Core.parseResults, and POSTing a crash report as a zip body through AdkHttpClient. The message
 * path is createMessage followed by processMessage or handleMessage, and the two sides are linked
 * only by the Bundle keys defined in HttpConstants. Failed responses set the shared static
 * HttpConstants.bGCommIoErr flag, which this code sets but never clears.
 */
package com.elnetec.apm.uem.mobile.android.comm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnetec.apm.uem.mobile.android.Core;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Class containing shared functionality required by some HTTP implementations
 */
public abstract class AbsCommHandlerActions implements ICommHandlerActions {

    public static final String LOGTAG = "AbsCommHandlerActions";

    /**
     * URL-encodes the given part unless it already starts with '%', and replaces
     * the timestamp macro with the current time
     *
     * @param part - string to fix up
     * @return - encoded string
     */
    public String encode(String part) {
        // A part that already starts with '%' is treated as encoded and kept as is; anything else
        // goes through URLEncoder, so "a b/c" becomes "a+b%2Fc".
        if ((part != null) && (part.length() > 0) && (part.substring(0, 1).equals("%"))) {
            ;
        } else {
            part = URLEncoder.encode(part);
        }

        // The macro is replaced after encoding, which still works because URLEncoder leaves
        // letters and underscores unchanged; for example "t=__tsNow__" becomes "t%3D" followed by
        // the current milliseconds since the epoch.
        return part.replace(HttpConstants.MAKRO_NOW, String.valueOf(System.currentTimeMillis()));
    }

    public static Message createMessage(Handler mHandler, long requestId, int rc, String msg, String payload, Throwable t) {
        if (Global.DEBUG)
            Utility.zlogD(LOGTAG, String.format("Response code: %s msg: %s body: %s", rc, msg, payload));

        Bundle bundle = new Bundle();
        // The handler's own message is preferred so that it can later be sent to that handler;
        // when there is no handler, a plain Message is built instead.
        Message message = mHandler != null ? mHandler.obtainMessage() : new Message();

        bundle.putLong(HttpConstants.RESPONSE_ID, requestId);
        // A positive rc is an HTTP status, and only 200 to 299 counts as success, so 404 gives
        // success false but still carries the payload. Zero or negative means no status was
        // obtained, and the response text becomes "Error - " plus the throwable's message, or msg
        // when t is null.
        if (rc > 0) {
            if (rc < 200 || rc > 299) {
                // handle any HTTP error codes here
                HttpConstants.bGCommIoErr = true;
                bundle.putBoolean(HttpConstants.RESPONSE_SUCCESS, false);
            } else {
                bundle.putBoolean(HttpConstants.RESPONSE_SUCCESS, true);
            }
            bundle.putString(HttpConstants.RESPONSE, payload);
        } else {
            HttpConstants.bGCommIoErr = true;
            bundle.putBoolean(HttpConstants.RESPONSE_SUCCESS, false);
            StringBuilder sb = new StringBuilder();
            sb.append("Error - ");
            if (t != null)
                sb.append(t.getMessage());
            else
                sb.append(msg);
            bundle.putString(HttpConstants.RESPONSE, sb.toString());
        }
        message.setData(bundle);

        return message;
    }

    public static void processMessage(Handler handler, Message message) {
        handleMessage(message);
    }

    /**
     * Passes the response carried by the message on to the core for parsing
     *
     * @param message - the message to be processed
     */
    public static void handleMessage(Message message) {

        // Messages without a RESPONSE entry are ignored; a missing success flag reads as false and
        // a missing id reads as 0.
        if (message.getData().containsKey(HttpConstants.RESPONSE)) {
            boolean success = message.getData().getBoolean(HttpConstants.RESPONSE_SUCCESS);
            Core.parseResults(message.getData().getString(HttpConstants.RESPONSE), message.getData().getLong(HttpConstants.RESPONSE_ID), success);
        }
    }


    public int execPostFileRequest(String endServerName, String urlPart, String crashFile) {
        // Starts at 500 so that a crash file that cannot be read returns the same code as a failed
        // POST.
        int respCode = HttpConstants.HTTP_RC_500;
        try {
            byte[] crashPayload = Utility.readFile(new File(crashFile));

            // generate the packet and force out the door
            respCode = execPostFileRequest(endServerName, urlPart, crashPayload);

        } catch (Exception ex) {
            Utility.zlogE(LOGTAG, "Failed to POST crash data", ex);
        }

        return respCode;
    }

    // support HTTP POST of user crash report buffer
    public int execPostFileRequest(String endServerName, String urlPart, byte[] fileBuffer) {
        int respCode = HttpConstants.HTTP_RC_500;
        // have a request
        String entireURL = new StringBuilder().append(endServerName).append(encode(urlPart)).toString();
        if (Global.DEBUG) Utility.zlogD(LOGTAG, String.format("cPOST to %s sending byte array", entireURL));

        Hashtable<String, List<String>> headers = new Hashtable<String, List<String>>();
        List<String> headerContentType = new ArrayList<String>();
        headerContentType.add(HttpConstants.MIME_APP_ZIP);
        headers.put(HttpConstants.CONTENT_TYPE, headerContentType);

        try {
            if (Global.DEBUG) Utility.zlogD(LOGTAG, "Byte array length: " + fileBuffer.length);
            // Each call builds a new client from the current global HTTPS settings in
            // HttpConstants.
            AdkHttpClient client = new AdkHttpClient(HttpConstants.bGHttps, HttpConstants.mKeyStore, HttpConstants.bGHttpsAnyCert);
            AdkHttpClient.AdkResponse res = client.execPost(entireURL, headers, fileBuffer);

            if (Global.DEBUG) Utility.zlogD(LOGTAG, "cPOST result: " + res.toString());
            // AdkHttpClient turns its own failures into code 500, so callers get 500 both for
            // transport errors and for a server that answered 500.
            respCode = res.getCode();
        } catch (Exception ex) {
            Utility.zlogE(LOGTAG, "Failed to cPOST byte array", ex);
        }

        return respCode;
    }


} // of class
