/*
 * Represents an error as a segment and appends its fields to a caller's builder. The first split
 * part goes to q4, and the second part (q) and up to ten more (u1..u10) follow only in premium
 * mode.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;

public class ErrorSegment extends CustomSegment {

    public ErrorSegment(String name, String errorMsg, long parentTagId) {
        super(name, 6, parentTagId);
        this.mValue = errorMsg;
        setLcEventType(LcDataConstants.LC_ERROR_STR);
    }

    @Override
    public void addEventData(StringBuilder msg){
        if (this.mValue == null){
            return;
        }
        String[] pageSegInfo = mValue.split(LcDataConstants.STACKTRACE_ENCODE_DELIMITER);
        int i = 1;
        int u = 1;
        if (pageSegInfo.length > 0) {
            msg.append("|q4:" + Segment.filter(pageSegInfo[0]));
        }
         if (Core.isPremium()) {
        if (pageSegInfo.length > 1) {
            msg.append("|q:" + Segment.filter(pageSegInfo[1]));
        }
        if (pageSegInfo.length > 2) {
            // The u-fields start from part 2 here, so twelve parts give u1 to u10 from parts 2 to
            // 11.
            for (i = 2; i < pageSegInfo.length && u <= 10; u++, i++) {
                msg.append("|u" + u + ":" + Segment.filter(pageSegInfo[i]));
            }
        }
         }
    }
}
