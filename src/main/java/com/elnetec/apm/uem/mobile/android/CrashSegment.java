/*
 * Represents a crash as a segment whose value is an encoded stack trace, and writes it out by
 * appending pipe-separated key:value fields to a caller's builder. Set the session ID and event
 * time through their setters before addEventData runs, or the text "null" is written for g and h.
 * The value is split on the stack-trace delimiter into a head part and at most ten follow-on
 * parts.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;

public class CrashSegment extends com.elnetec.apm.uem.mobile.android.CustomSegment {

    public String crashSessionID;
    public String crashEventTime;

    public CrashSegment(String name, String errorMsg, long parentTagId) {
        super(name, 6, parentTagId);
        this.mValue = errorMsg;
        setLcEventType(LcDataConstants.LC_CRASH_EVENT);
    }
    @Override
    public void addEventData(StringBuilder msg){
        // With no error message nothing at all is appended, so the builder is left as it was.
        if (this.mValue == null){
            return;
        }
                msg.append("|g:" + this.crashSessionID);
                msg.append("|h:" + this.crashEventTime);
                msg.append("|t1:" + this.getStartTime());
                if( com.elnetec.apm.uem.mobile.android.Core.isPremium()) {
                msg.append("|q5:" + 0);
                } else {
                msg.append("|b:" + 1000);
                msg.append("|q5:" + -1000);
                }
                String[] pageSegInfo = mValue.split(LcDataConstants.STACKTRACE_ENCODE_DELIMITER);
                if (pageSegInfo.length > 0) {
                    msg.append("|q:" + Segment.filter(pageSegInfo[0]));
                }
                if (pageSegInfo.length > 1) {
                    int i = 1;
                    int u = 1;
                    // i walks the split parts and u numbers the fields, and both advance together,
                    // so twelve parts give u1 to u10 from parts 1 to 10 and part 11 is dropped.
                    for (i = 1; i < pageSegInfo.length && u <= 10; u++, i++) {
                        msg.append("|u" + u + ":" + Segment.filter(pageSegInfo[i]));
                    }
                }
    }
    public void setCrashSessionID(String crashSessionID) {
        this.crashSessionID = crashSessionID;
    }
    public void setCrashEventTime(String crashEventTime) {
        this.crashEventTime = crashEventTime;
    }
}
