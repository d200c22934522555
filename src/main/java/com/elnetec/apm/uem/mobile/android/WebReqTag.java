package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.net.URLConnection;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * WebReqTag represents an asynchronous webRequest
 * <p>
 * ie the tag to be passed through the content to the server for the latter to know where it is coming from
 */
public class WebReqTag {

    public static final String TAG_PREFIX = "MT2";
    public static final String LOGTAG = Global.LOG_PREFIX + WebReqTag.class;
    public static final String delimiter = ";";
    //  0   prefix      tag prefix
    //  1   vid         visitor ID
    //  2   sid         session ID
    //  3   aid         app ID
    //  4   pid         parent tag ID
    //  5   tid         the thread ID
    //  6   sn          event sequence number
    public String[] fields;


    /**
     * Called to create a new tag from scratch
     *
     * @param parentTagId a long representing the parent TagID making this webRequest
     */
    public WebReqTag(long parentTagId) {
        fields = new String[7];
        fields[0] = TAG_PREFIX;
        fields[1] = String.valueOf(Core.getVisitorId());
        fields[2] = String.valueOf(Core.getSessionId());
        fields[3] = Core.getApplicationId();
        fields[4] = String.valueOf(parentTagId);
        fields[5] = String.valueOf(Thread.currentThread().getId());
        fields[6] = String.valueOf(Utility.getEventSeqNum());
    }

    /**
     * Called to create a webReqTag based on a String representing an existing tag (ie parsed from the HTTP connection)
     *
     * @param tag String representation of the tag to be created
     */
    public WebReqTag(String tag) {
        parseTag(tag);
    }


    public static WebReqTag fetchWebReqTag(URLConnection urlConn, HttpRequest request) {
        String requestTagName = ElnetecUEM.getRequestTagHeader();
        String requestTagValue = null;

        // fetch the tag from the connection property or the request header
        try {
            if (urlConn != null) {
                requestTagValue = urlConn.getRequestProperty(requestTagName);
            }
            if (request != null) {
                Header tagHeader = request.getLastHeader(requestTagName);
                if (tagHeader != null) {
                    requestTagValue = tagHeader.getValue();
                }
            }
        } catch (Exception ignored) {
        }

        if (requestTagValue != null) {
            return new WebReqTag(requestTagValue);
        } else {
            return null;
        }

    }


    public static String getTagPrefix() {
        return TAG_PREFIX;
    }

    /**
     * Takes a String This method is used to unpackage the request tag from the HTTPRequest and to represent them as
     * a WebReqTag object
     *
     * @param tagStr - the String representation of the tag
     */
    private void parseTag(String tagStr) {
        if (tagStr != null && tagStr.length() >= 1) {
            fields = tagStr.split(delimiter);
        }
    }


    /**
     * Return parent tag Id
     *
     * @return long representating the parent TagID
     */
    public long getParentTagId() {
        long id = 0;

        try {

            id = Long.valueOf(fields[4]);

        } catch (Exception e) {

            Utility.zlogD(LOGTAG, "Bad parentTagId - bad tag? " + this.toString());
        }
        return id;
    }

    /**
     * Return sequence number
     *
     * @return int representing the sequence number
     */
    public int getSeqNumber() {
        int id = 0;

        try {

            id = Integer.valueOf(fields[6]);

        } catch (Exception e) {

            Utility.zlogD(LOGTAG, "Bad seqNum - bad tag? " + this.toString());
        }
        return id;
    }


    public boolean sameAs(WebReqTag tag) {
        if (tag == null)
            return false;
        return this.toString().equals(tag.toString());
    }


    /**
     * Convert to a string
     *
     * @return a String representation of the webReqTag
     */
    @Override
    public String toString() {
        if (fields == null) {
            if (Global.DEBUG)
                Utility.zlogD(LOGTAG, "Cannot create request tag - null fields not expected");
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String fld : fields) {
            sb.append(fld + delimiter);
        }
        return sb.substring(0, sb.length() - 1);
    }


} // class
