/*
 * Builds session-level segments, an end-of-session event and a purge event, through static
 * factories and writes them out in a brace-wrapped pipe format. Each factory picks a constructor,
 * and the two constructors pass different values to the superclass (5 for end, 4 for purge). The
 * factory then sets lcEventType, which buildDtMessage switches on to choose the b, c and s1
 * fields. buildRuxitMessage yields an empty builder.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.data.Session;

/**
 * Provides the session events.
 */
public class GomezSessionSegment extends CustomSegment {
    public final static int END_SESSION_TYPE = 9;
    public final static int PURGE_EVENT_TYPE = 24;

    public GomezSessionSegment(String name) {
        super(name, 4, 0);
    }

    public GomezSessionSegment(String name, boolean isSignalS1) {
        super(name, 5, 0);
    }

    public static GomezSessionSegment createEndSessionEvent() {
        // Uses the current session's running time as the duration.
        return createEndSessionEvent(Session.currentSession().getRunningTime());
    }

    public static GomezSessionSegment createEndSessionEvent(final long sessionDuration) {
        LcContext applicationInfo = LcContext.getInstance();
        GomezSessionSegment segment = new GomezSessionSegment("Session_" + applicationInfo.getAppId(), true);
        segment.setSessionEndEvent();
        // The duration is handed to updateEndTime, and buildDtMessage later writes getEndTime as
        // field c.
        segment.updateEndTime(sessionDuration);
        return segment;
    }

    public static GomezSessionSegment createPurgeEvent() {
        LcContext applicationInfo = LcContext.getInstance();
        GomezSessionSegment segment = new GomezSessionSegment("Purge_" + applicationInfo.getAppId());
        segment.setSessionPurgeEvent();
        return segment;
    }

    private void setSessionEndEvent() {
        lcEventType = END_SESSION_TYPE;
    }

    private void setSessionPurgeEvent() {
        lcEventType = PURGE_EVENT_TYPE;
    }

    @Override
    public StringBuilder buildDtMessage() {
        StringBuilder msg = new StringBuilder("{");
        msg.append("o:a");
        msg.append("|a:" + getName());
        // Any other event type writes none of b, c or s1.
        switch (getLcEventType()) {
            case PURGE_EVENT_TYPE:
                msg.append("|b:" + getStartTime());
                msg.append("|s1:" + getLcSeqNum());
                break;
            case END_SESSION_TYPE:
                msg.append("|b:" + 0);
                msg.append("|c:" + getEndTime());
                // End events carry a fixed s1 of 99999 in place of a sequence number, and b is 0.
                msg.append("|s1:" + 99999);
                break;
            default:

                break;
        }
        msg.append("|d:" + 0);
        msg.append("|e:" + getType());
        msg.append("|r:" + getLcEventType());
        // t is the time of building, so two builds of the same segment give different values.
        msg.append("|t:" + System.currentTimeMillis());
        msg.append("}");
        return msg;
    }

    @Override
    public StringBuilder buildRuxitMessage() {
        return new StringBuilder();
    }

    /**
     * Stores the value as given in mEventEndTime, and a null argument throws NullPointerException
     * on unboxing.
     */
    public void setEndTime(Long duration) {
        mEventEndTime = duration;
    }

}
