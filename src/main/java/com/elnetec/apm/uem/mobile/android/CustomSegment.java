package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An event of the agent: a named segment with a type, a lifecycle event type, times relative to
 * the session start, its own tag id and the tag id of its parent action. Values, errors, named
 * events, crashes and web requests are created finalized and saved at once; actions are finalized
 * when they are left.
 */
public class CustomSegment extends Segment
{
    /**
     * 0 until the first event is saved, 1 until the timer task has forced the first send, then 2.
     */
    public static AtomicInteger firstSendOccurred = new AtomicInteger(0);

    /**
     * Tag ids go into request tags, where the parent id is read back as a long.
     */
    private static final AtomicInteger lastTagId = new AtomicInteger(0);

    public String mName;
    public int mType;
    public String mValue = null;
    public int lcEventType = 0;
    public long mEventStartTime;
    public long mEventEndTime;
    public int eventSeqNum;
    public long mTagId;
    public long mParentTagId;
    public String mExtraData = null;
    public Session session;
    boolean finalized = true;

    public CustomSegment(String name, int type, long parentTagId)
    {
        this(name, type, Utility.getEventSeqNum(), nextTagId(),
                Session.currentSession().getRunningTime(), parentTagId);
    }

    public CustomSegment(String name, int type, long seq, int id, long beginTime, long parentTagId)
    {
        mName = name;
        mType = type;
        eventSeqNum = (int) seq;
        mTagId = id;
        session = Session.currentSession();
        mEventStartTime = beginTime;
        mEventEndTime = beginTime;
        mParentTagId = parentTagId;
    }

    static int nextTagId()
    {
        return lastTagId.incrementAndGet();
    }

    public static CustomSegment createNamedEvent(String name, long parentTagId)
    {
        return new CustomSegment(name, 6, parentTagId);
    }

    public static CustomSegment createCustomValue(String name, int type, String value, long parentTagId)
    {
        CustomSegment segment = new CustomSegment(name, type, parentTagId);
        segment.mValue = value;
        return segment;
    }

    /**
     * Hook for the fields of a subclass; by default the value, if any, is sent as q.
     */
    public void addEventData(StringBuilder msg)
    {
        if (mValue != null) {
            msg.append(Q + filter(mValue));
        }
    }

    @Override
    public StringBuilder buildDtMessage()
    {
        StringBuilder msg = new StringBuilder(OA_BEGIN);
        msg.append(VV + PROTOCOL_VERSION);
        msg.append(A + filter(getName()));
        msg.append(B + getStartTime());
        msg.append(C + getEndTime());
        msg.append(E + getType());
        msg.append(R + getLcEventType());
        msg.append(S1 + eventSeqNum);
        addEventData(msg);
        // Same identification as the lifecycle actions: tag ids in the premium edition, sequence
        // number and wall clock otherwise.
        if (Core.isPremium()) {
            msg.append(Y + getTagId());
            msg.append(Z + getParentTagId());
            msg.append(O + Thread.currentThread().getId());
        } else {
            msg.append(D + eventSeqNum);
            msg.append(T + System.currentTimeMillis());
        }
        msg.append(SEGMENT_END);
        return msg;
    }

    @Override
    public StringBuilder buildRuxitMessage()
    {
        return new StringBuilder(EMPTY_STRING);
    }

    public String getName()
    {
        return mName;
    }

    public int getType()
    {
        return mType;
    }

    public int getLcEventType()
    {
        return lcEventType;
    }

    public void setLcEventType(int lcEventType)
    {
        this.lcEventType = lcEventType;
    }

    public long getStartTime()
    {
        return mEventStartTime;
    }

    public void setStartTime(long startTime)
    {
        mEventStartTime = startTime;
    }

    public long getEndTime()
    {
        return mEventEndTime;
    }

    /**
     * Ends the segment now, in the running time of its session.
     */
    public void updateEndTime()
    {
        updateEndTime(session.getRunningTime());
    }

    public void updateEndTime(long endTime)
    {
        mEventEndTime = endTime;
    }

    public long getTagId()
    {
        return mTagId;
    }

    public long getParentTagId()
    {
        return mParentTagId;
    }

    public void setParentTagId(long parentTagId)
    {
        mParentTagId = parentTagId;
    }

    public int getLcSeqNum()
    {
        return eventSeqNum;
    }

    public boolean isFinalized()
    {
        return finalized;
    }

    public String getExtraData()
    {
        return mExtraData;
    }

    public void setExtraData(String extraData)
    {
        mExtraData = extraData;
    }
}
