package com.elnetec.apm.uem.mobile.android.comm;

import android.os.Handler;

import com.elnetec.apm.uem.mobile.android.AdkSettings;

import java.util.Map;

/**
 * The requests to the server. CommHandler creates an implementation by name, through its
 * no-argument constructor, for each request.
 */
public interface ICommHandlerActions
{
    /**
     * Asks the server for its configuration; the answer goes to Core.parseResults under requestId.
     */
    void sendBeacon(Handler handler, long requestId, AdkSettings settings);

    /**
     * Sends event data; the answer goes to Core.parseResults under requestId.
     */
    void sendData(Handler handler, long requestId, AdkSettings settings, Map<String, String> params, String sfx);

    /**
     * Posts a crash file.
     *
     * @return the HTTP response code
     */
    int sendCrashFile(AdkSettings settings, String filePath, Map<String, String> params);
}
