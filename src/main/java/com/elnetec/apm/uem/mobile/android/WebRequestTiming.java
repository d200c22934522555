package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.Session;

import java.net.URL;

import org.apache.http.HttpRequest;

/**
 * Times a web request that carries a request tag and records it as a web request event.
 */
public class WebRequestTiming
{
    public final HttpRequest request;
    public long startTime = -1;

    public WebRequestTiming(HttpRequest request)
    {
        this.request = request;
    }

    public void startWebRequestTiming()
    {
        startTime = Session.currentSession().getRunningTime();
    }

    /**
     * Saves a web request event for the request's tag, from the start of the timing until now.
     * Nothing is recorded without a start, without a tag or while UEM does not capture.
     */
    public void stopWebRequestTiming()
    {
        if (startTime < 0 || ElnetecUEM.uemCaptureStatus() != 2) {
            return;
        }
        WebReqTag tag = WebReqTag.fetchWebReqTag(null, request);
        if (tag == null || tag.fields == null) {
            return;
        }
        String url = request.getRequestLine().getUri();
        String server = url;
        try {
            server = new URL(url).getAuthority();
        } catch (Exception e) {
            // not an absolute URL: the URI names the request
        }
        WebReqSegment segment = new WebReqSegment(tag.getSeqNumber(), CustomSegment.nextTagId(), startTime,
                tag.getParentTagId(), server, 0, null, url);
        segment.updateEndTime();
        Core.saveSegment(segment);
        Core.mCalloutTable.addOtherEvent();
        startTime = -1;
    }
}
