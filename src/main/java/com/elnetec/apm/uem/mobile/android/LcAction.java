/*
 * Models one lifecycle action: it records when an activity's create, start, resume and post-resume
 * steps happened and turns that into a delimited message for the event pipeline. A caller creates
 * it through enterAction, which links it to a live parent, adds it to the current thread's actions
 * and hands it to Core as a new event. Child segments named after lifecycle states are attached
 * while it runs. When leaveAction is called, processFormEvents reads those children into the
 * timing fields and fills any gaps before the base class completes the action. buildDtMessage then
 * writes the fields that match the action's lifecycle event type.
 */
package com.elnetec.apm.uem.mobile.android;

import app.util.text.builder.HtmlTextFormatter;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public final class LcAction extends UemAction
{
    public static final String LOGTAG = HtmlTextFormatter.concat( new StringBuilder(), Global.LOG_PREFIX, LcAction.class );

    /**
     * Both names stay Segment.UNKNOWN unless a setter is called, and that text is then written
     * into the q3 field.
     */
    public String activityName = Segment.UNKNOWN;
    public String applicationName = Segment.UNKNOWN;
    /**
     * A time of -1 means the lifecycle step was not seen yet; processFormEvents replaces any value
     * of -1 or below.
     */
    public long onCreateTime = -1;
    public long onStartTime = -1;
    public long onResumeTime = -1;
    /**
     * -1 means unset, but processFormEvents also treats 0 and 1 as unset, since it replaces any
     * number of 1 or less.
     */
    public int onCreateSequenceNumber = -1;
    public int onStartSequenceNumber = -1;
    public int onResumeSequenceNumber = -1;
    public int onPostResumeSequenceNumber = -1;

    public LcAction( final String name, final long parentTag )
    {
        super( name, parentTag );
    }

    /*
     * newly created events are started by default. they will automatically add the event to the DataBase which starts
     * the event bundling state machine.
     */
    public static LcAction enterAction( final String actionName )
    {
        return enterAction( actionName, null );
    }

    /**
     * A parent that is null or already finalized yields a root action with parent id 0.
     */
    public static LcAction enterAction( final String actionName, final UemAction parentAction )
    {
        long parentId = parentAction != null &&
                !parentAction.isFinalized() ? parentAction.getTagId() : 0L;
        final LcAction newEvent = new LcAction( actionName, parentId );
        // Linking is keyed on the id, not the reference, so a live parent whose tag id is 0 is
        // also left unlinked.
        if( parentId != 0L )
        {
            newEvent.parentAction = parentAction;
            parentAction.addChildEvent( newEvent );
        }

        // The action is registered with the thread first and then with Core, so it is known on
        // both paths from the moment it is returned.
        ActionThreadLocal.addAction( newEvent );
        Core.addEvent( actionName, 1, null, parentId, newEvent );
        return newEvent;
    }

    private String getActivityName()
    {
        return activityName;
    }

    private String getApplicationName()
    {
        return applicationName;
    }

    private int getOnCreateSequenceNumber()
    {
        return onCreateSequenceNumber;
    }

    private long getOnCreateTime()
    {
        return onCreateTime;
    }

    private int getOnPostResumeSequenceNumber()
    {
        return onPostResumeSequenceNumber;
    }

    private int getOnResumeSequenceNumber()
    {
        return onResumeSequenceNumber;
    }

    private long getOnResumeTime()
    {
        return onResumeTime;
    }

    private int getOnStartSequenceNumber()
    {
        return onStartSequenceNumber;
    }

    private long getOnStartTime()
    {
        return onStartTime;
    }

    private void setOnPostResumeSequenceNumber( final int onPostResumeSequenceNumber )
    {
        this.onPostResumeSequenceNumber = onPostResumeSequenceNumber;
    }

    private void setOnStartSequenceNumber( final int onStartSequenceNumber )
    {
        this.onStartSequenceNumber = onStartSequenceNumber;
    }

    private void setOnStartTime( final long onStartTime )
    {
        this.onStartTime = onStartTime;
    }

    /**
     * Adds a plain child segment under this action's tag id and always returns 2, whatever happens
     * to the child.
     */
    public int addChildEvent( final String eventName )
    {
        addChildEvent( new CustomSegment( eventName, 120, getTagId() ) );

        return 2;
    }

    @Override
    public StringBuilder buildDtMessage()
    {
        final StringBuilder b = new StringBuilder( Segment.OA_BEGIN );

        b.append( Segment.VV + PROTOCOL_VERSION );
        b.append( Segment.A + getName() );

        // Each lifecycle event type writes its own field set; any other type adds nothing between
        // the name and the trailer.
        switch( getLcEventType() )
        {
            case LcDataConstants.LC_APPSTART_EVENT:
                b.append( Segment.B + 0 );
                b.append( Segment.Q3 + getApplicationName() );
                b.append( Segment.S1 + getLcSeqNum() );
                // App start sends b as 0 and c as the time since start, so a start of 1000 with a
                // running time of 1500 gives "|c:500".
                b.append( Segment.C + (session.getRunningTime() - getStartTime()) ); // duration in milliseconds
                break;

            case LcDataConstants.LC_FORMLOAD_EVENT:
                b.append( Segment.B + getStartTime() );
                b.append( Segment.Q3 + getActivityName() );
                b.append( Segment.T1 + getOnCreateTime() );
                b.append( Segment.T2 + getOnStartTime() );
                b.append( Segment.S1 + getOnCreateSequenceNumber() );
                b.append( Segment.S2 + getOnStartSequenceNumber() );
                b.append( Segment.S3 + getOnPostResumeSequenceNumber() );
                // Unlike the app start case, c here is the absolute session running time, not a
                // duration.
                b.append( Segment.C + session.getRunningTime() );
                break;

            case LcDataConstants.LC_FORM_REDISPLAY:
                b.append( Segment.B + getStartTime() );
                b.append( Segment.Q3 + getActivityName() );
                b.append( Segment.T1 + getOnStartTime() );
                b.append( Segment.S1 + getOnStartSequenceNumber() );
                // A redisplay has no create step, so the start time fills t1 and the numbering
                // shifts: s1 is onStart and s2 is onPostResume.
                b.append( Segment.S2 + getOnPostResumeSequenceNumber() );
                b.append( Segment.C + session.getRunningTime() );
                break;

            default:
                break;
        }

        // The trailer is shared by all types: the segment type and the lifecycle event type always
        // come after the type-specific fields.
        b.append( Segment.E + getType() );
        b.append( Segment.R + getLcEventType() );

        // Premium messages carry the tag ids and the writing thread's id; all others carry the
        // event sequence number and the wall-clock time at build time.
        if( Core.isPremium() )
        {
            b.append( Segment.Y + getTagId() );
            b.append( Segment.Z + getParentTagId() );
            b.append( Segment.O + Thread.currentThread().getId() );
        }
        else
        {
            b.append( Segment.D + eventSeqNum );
            b.append( Segment.T + System.currentTimeMillis() );
        }

        b.append( Segment.SEGMENT_END );

        return b;
    }

    /**
     * This message form carries no lifecycle data, so it is always empty.
     */
    @Override
    public StringBuilder buildRuxitMessage()
    {
        return new StringBuilder( Segment.EMPTY_STRING );
    }

    @Override
    public Vector<CustomSegment> getChildEventVector()
    {
        return super.getChildEventVector();
    }

    /**
     * Returns -6 for a finalized action, the lifecycle-off code when Core does not collect
     * lifecycle data, and 2 otherwise.
     */
    @Override
    public int getPreconditions()
    {
        int errCode = 0;

        if( isFinalized() )
        {
            errCode = -6;
        }
        else if( Core.shouldCollectLcData() == false )
        {
            errCode = Core.CPWR_LifecycleOff;
        }
        else
        {
            // ...all is well
            errCode = 2;
        }
        return errCode;
    }

    /**
     * Complete the LC action
     *
     * @return the result of leaving the action, or -6 if it is already finalized
     */
    @Override
    public int leaveAction()
    {
        // -6 is returned without touching the fields when the action is already finalized.
        int eventCntr = -6;

        if( !isFinalized() )
        {
            // The fields are filled before the base class completes the action, so they are in
            // place by the time it finishes.
            processFormEvents();
            eventCntr = super.leaveAction();
        }

        return eventCntr;
    }

    @SuppressWarnings( "hiding" )
    public void processFormEvents()
    {
        // The loop runs over a copy, so child segments added to the action during the loop do not
        // disturb it.
        final Vector<CustomSegment> childEvents = new Vector<CustomSegment>( getChildEventVector() );
        final List<LcDataConstants.LcState> keyNames = new ArrayList<LcDataConstants.LcState>();
        final Map<LcDataConstants.LcState, CustomSegment> eventMap = new HashMap<LcDataConstants.LcState, CustomSegment>();
        CustomSegment event = null;

        // Only these four states are used; a child named after any other LcState is skipped.
        keyNames.add( LcDataConstants.LcState.onActivityCreate );
        keyNames.add( LcDataConstants.LcState.onActivityStart );
        keyNames.add( LcDataConstants.LcState.onActivityResume );
        keyNames.add( LcDataConstants.LcState.onActivityPostResume );

        if( Global.DEBUG )
        {
            Utility.zlogD( LOGTAG, "Children of action " + getName() );
        }

        for( final Iterator<CustomSegment> i = childEvents.iterator(); i.hasNext(); )
        {
            event = i.next();
            LcDataConstants.LcState eventType = null;

            if( Global.DEBUG )
            {
                Utility.zlogD( LOGTAG, "\t" + event.getName() );
            }

            try
            {
                // valueOf matches the exact constant name, so a child with any other name throws
                // and is simply ignored.
                eventType = LcDataConstants.LcState.valueOf( event.getName() );
            }
            catch( final IllegalArgumentException e )
            {
                // event is not an LcState.
                // do nothing!
            }

            if( ( eventType != null ) && keyNames.contains( eventType ) )
            {
                if( Global.DEBUG )
                {
                    Utility.zlogD( LOGTAG, String.format( "\t\tMap event %s", event.getName() ) );
                }
                // If two children share a state name, the one later in the vector wins.
                eventMap.put( eventType, event );
            }
        }

        // onPostResume gives only its sequence number, because the message never carries a
        // post-resume time.
        for( final Map.Entry<LcDataConstants.LcState, CustomSegment> eventEntry : eventMap.entrySet() )
        {
            final long eventStartTime = eventEntry.getValue().getStartTime();
            final int seqNum = eventEntry.getValue().getLcSeqNum();

            switch( eventEntry.getKey() )
            {
                case onActivityCreate:
                    setOnCreateTime( eventStartTime );
                    setOnCreateSequenceNumber( seqNum );
                    break;

                case onActivityResume:
                    setOnResumeTime( eventStartTime );
                    setOnResumeSequenceNumber( seqNum );
                    break;

                case onActivityPostResume:
                    setOnPostResumeSequenceNumber( seqNum );
                    break;

                case onActivityStart:
                    setOnStartTime( eventStartTime );
                    setOnStartSequenceNumber( seqNum );
                    break;

                default:
                    break;
            }
        }

        // onStart not found. Use onResume time
        if( ( getOnStartTime() == -1 ) && ( getOnResumeTime() != -1 ) )
        {
            // This must run before the running-time fallback below; otherwise onStart would
            // already be filled and the resume values would never be copied.
            setOnStartTime( getOnResumeTime() );
            setOnStartSequenceNumber( getOnResumeSequenceNumber() );
        }
        // onCreate not found. Use current running time
        if( getOnCreateTime() <= -1 )
        {
            // Example: with no children at all, every time becomes the current running time and
            // every sequence number is taken from Utility.getEventSeqNum.
            setOnCreateTime( session.getRunningTime() );
        }
        // onCreate sequence number not set. Get 'current' number
        if( getOnCreateSequenceNumber() <= 1 )
        {
            // Each of these fallbacks calls getEventSeqNum separately, so the four numbers are
            // fetched one after another.
            setOnCreateSequenceNumber( Utility.getEventSeqNum() );
        }

        if( getOnStartTime() <= -1 )
        {
            setOnStartTime( session.getRunningTime() );
        }
        // onStart sequence number not set. Get 'current' number
        if( getOnStartSequenceNumber() <= 1 )
        {
            setOnStartSequenceNumber( Utility.getEventSeqNum() );
        }

        if( getOnResumeTime() <= -1 )
        {
            setOnResumeTime( session.getRunningTime() );
        }
        // onResume sequence number not set. Get 'current' number
        if( getOnResumeSequenceNumber() <= 1 )
        {
            setOnResumeSequenceNumber( Utility.getEventSeqNum() );
        }
        // onPostResume sequence number not set. Get 'current' number
        if( getOnPostResumeSequenceNumber() <= 1 )
        {
            setOnPostResumeSequenceNumber( Utility.getEventSeqNum() );
        }
    }

    public void setActivityName( final String activityName )
    {
        this.activityName = activityName;
    }

    public void setApplicationName( final String applicationName )
    {
        this.applicationName = applicationName;
    }

    public void setOnCreateSequenceNumber( final int onCreateSequenceNumber )
    {
        this.onCreateSequenceNumber = onCreateSequenceNumber;
    }

    public void setOnCreateTime( final long onCreateTime )
    {
        this.onCreateTime = onCreateTime;
    }

    public void setOnResumeSequenceNumber( final int onResumeSequenceNumber )
    {
        this.onResumeSequenceNumber = onResumeSequenceNumber;
    }

    public void setOnResumeTime( final long onResumeTime )
    {
        this.onResumeTime = onResumeTime;
    }

    /**
     * Resets the start time if more than 5 seconds have passed since it.
     *
     * @return true if the time was changed
     */
    public boolean updateStartTime()
    {
        boolean timeUpdated = false;

        // Example: a start of 2000 and a running time of 8000 give a delta of 6000, which is more
        // than 5000, so the start moves to 8000; a delta of exactly 5000 leaves it unchanged.
        long deltaTime = session.getRunningTime() - this.getStartTime();

        if( deltaTime > 5000L )
        {
            this.setStartTime( session.getRunningTime() );
            // clear the parentTagId;
            this.setParentTagId( 0 );
            // After a reset the action counts as a root action, because its parent tag id is
            // cleared.
            timeUpdated = true;
        }
        return timeUpdated;
    }
}
