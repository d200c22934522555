package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.URLUtil;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.comm.CommHandler;
import com.elnetec.apm.uem.mobile.android.comm.HttpConstants;
import com.elnetec.apm.uem.mobile.android.crash.CrashListener;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.data.ServerResponseProcessor;
import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.db.DatabaseHandler;
import com.elnetec.apm.uem.mobile.android.db.DatabaseWriteQueue;
import com.elnetec.apm.uem.mobile.android.db.IDatabaseEvent;
import com.elnetec.apm.uem.mobile.android.db.IDatabaseParm;
import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class Core
{
    public static final String TAG = Global.LOG_PREFIX + Core.class;
    
    public static EventLoopThread mtEventLoop = null;
    public static Thread mtEventSender;
    public static boolean mEventSenderActive = false;
    public static Timer mtTimer;
    public static ConnectionAttemptMonitor connAttemptMonitor;
    public static Long mlLastId = -1L;
    public static int miLastIdRetry;
    public static long mlSessionId = -1L;
    // key: base id, value: list of Ids
    public static Map<Long, ArrayList<Long>> mmBufEvts = new HashMap<Long, ArrayList<Long>>();
    
    // current session
    public static CommonSegment mocSegment = null;
    public static BasicSegment mobSegment = null;
    public static VerboseSegment movSegment = null;
    
    public static final int CPWR_LifecycleOff = -1;
    public static final String EMPTY_STRING = "";
    public static final int SECONDS_PER_TICK = 10;
    /**
     * 12 ticks × 10 s = 120 s before unsent events are purged.
     */
    public static final int DEFAULT_SEND_EVENT_TIMEOUT_TICKS = 12;  // in SECONDS_PER_TICK
    public static long mSendEventTimeoutTicks = DEFAULT_SEND_EVENT_TIMEOUT_TICKS;
    public static final int FLUSH_WAIT_TIME_MS = 5000;
    
    public static IDatabaseParm mDbPrm;
    public static IDatabaseEvent mDbEvt;
    
    public static AtomicBoolean mForceUemUpdate = new AtomicBoolean(false);
    public static AtomicBoolean mForceSendEvent = new AtomicBoolean(false);
    public static AtomicBoolean mUemActive = new AtomicBoolean(false);
    public static AtomicBoolean mUemUpdatePending = new AtomicBoolean(false);
    public static CalloutTable mCalloutTable = new CalloutTable(DEFAULT_SEND_EVENT_TIMEOUT_TICKS);
    
    public static boolean mbObSend = false;
    public static Vector<Long> mvlDspIds;
    
    /**
     * Beacon responses carry this id. Event batches use positive database ids, so parseResults can
     * tell the two apart.
     */
    public static final int UEM_UPDATE_ID = -1;
    
    /**
     * Counted in URL-encoded characters, and only applied outside Ruxit mode.
     */
    public static final int MAX_HTTP_SEND_LEN = 1650;
    
    public static final CrashReporter crashReporter = new CrashReporter();
    
    // Server config rules for data collection
    public static AtomicInteger mCollectLcData = new AtomicInteger(1);
    /**
     * Policy values: 0 deny, 1 allow, 2 only on wifi.
     */
    public static AtomicInteger mSendCrashData = new AtomicInteger(1);
    public static AtomicInteger mSendErrorData = new AtomicInteger(1);
    
    public static AtomicBoolean isFirstStartup = new AtomicBoolean(true);
    
    // initial value for the crash setting
    public static boolean mInitialCrashSetting = false;
    
    // per application
    public static AdkSettings adk = AdkSettings.getInstance();
    
    public static AndroidMetrics metrics = null;
    
    public static AtomicBoolean mFetchSendRunning = new AtomicBoolean(false);

    /**
     * Add an event with a custom name and value.
     * 
     * @param  name           Custom event name
     * @param  type           integer type of event
     * @param  value          String representation of the value.
     * @param  parentTagId    tag id of the parent action, 0 for none
     * @param  action         associated UEM action
     * @return                null if error otherwise the created event.
     */
    public static CustomSegment addEvent(String name,
                                  int    type,
                                  String value,
                                  long   parentTagId,
                                  UemAction action)
    {
        // For action start (1) and end (2) the passed action is the event. The other types build a
        // new segment.
        CustomSegment event = action;
        if (Global.DEBUG) Utility.zlogD(TAG, String.format("Handle event name=%s type=%s", name, type));

        // ensure event is named
        if (name == null || name.length() == 0) name = "null";
        // Null or empty names become the literal "null" before filtering, so every stored event
        // has a name.
        name = Utility.trimAndFilterEventName(name, isPremium());
        
        // fix bad parent tag id
        if (parentTagId < 0) parentTagId = 0;

        switch (type) {
            case 1:
                if (action != null) {
                    // Starting an action registers it in the callout table. It is removed when the
                    // matching type 2 event is saved.
                    mCalloutTable.addActionEvent(action);
                }
                break;
                
            case 2:
                if (action != null) {
                    action.updateEndTime();
                }
                break;
                
            case 4:
                event = CustomSegment.createNamedEvent(name, parentTagId);
                event.setLcEventType(LcDataConstants.LC_NAME_EVENT);
                mCalloutTable.addOtherEvent();
                break;
            
            case 6:
                event = CustomSegment.createCustomValue(name, 6, value, parentTagId);
                event.setLcEventType(LcDataConstants.LC_CUSTOM_VALUE_INT);
                mCalloutTable.addOtherEvent();
                break;
                
            case 7:
                event = CustomSegment.createCustomValue(name, 6, value, parentTagId);
                event.setLcEventType(LcDataConstants.LC_CUSTOM_VALUE_DBL);
                mCalloutTable.addOtherEvent();
                break;                
                
            case 8:
                // For type 8 the value is filtered by the same rules as an event name.
                value = Utility.trimAndFilterEventName(value, isPremium());
                event = CustomSegment.createCustomValue(name, 6, value, parentTagId);
                event.setLcEventType(LcDataConstants.LC_CUSTOM_VALUE_STR);
                mCalloutTable.addOtherEvent();
                break;
            
            case 9:
                event = CustomSegment.createCustomValue(name, 6, value, parentTagId);
                event.setLcEventType(LcDataConstants.LC_ERROR_INT);
                mCalloutTable.addOtherEvent();
                break;                
                
            case 10:
                event = new ErrorSegment(name, value, parentTagId);
                mCalloutTable.addOtherEvent();
                break;
                
            case 11:
                event = new CrashSegment(name, value, parentTagId);
                mCalloutTable.addOtherEvent();
                break;
                
            default:
                // An unknown type returns null, and saveSegment ignores null.
                if (Global.DEBUG) Utility.zlogD(TAG, String.format("addEvent invalid type: %s", type));
                action = null;
                event = null;
        }

        saveSegment(event, name, type);
        return event;
    }

    /**
     * Predicate indicating whether core is ready to accept actions.
     *
     * @return						true if ready
     */
    public static boolean coreIsReady()
    {
        // The verbose segment is created during startup, so its presence marks the core as ready.
        return movSegment != null;
    }

    /**
     * Encode a string.
     *
     * @param  text                 string to be encoded
     * @return                      encoded string
     */	
    public static String encode (String text)
    {
        // Null passes through. The single-argument encoder uses the platform default charset and
        // turns spaces into '+'.
        if (text == null) return null;
        return java.net.URLEncoder.encode(text);
    }
    
    /**
     * Fetch events from the database and attempt to send them.
     */
    public static void fetchsend()
    {
        // N.B. this function is running in mtEventSender thread.
        // Toggle the running flag (without side effects, upon entry) to
        // prevent simultaneous execution of mtEventSender thread from causing
        // havoc with the database and the for loop below
        if (mFetchSendRunning.getAndSet(true) == true) {
            // getAndSet makes entry and the busy check one atomic step. Every return path below
            // must clear mFetchSendRunning, or no later fetchsend would ever run.
            if (Global.DEBUG) Utility.zlogD(TAG, "fetchsend is already running");
            return;
        }
        
        // check server id, should not be unknown when send data with Ruxit mode
        if (adk.isRuxit && adk.serverId <= 0) {
            // In Ruxit mode nothing is sent until a server response has supplied a positive
            // serverId.
            if (Global.DEBUG) Utility.zlogD(TAG, "Invalid server ID ... skip sending data");
            // reset run flag
            mFetchSendRunning.set(false);
            return;
        }

        boolean moreToSend;
        long currentSessionId = 0;
        Map<Long, String> mSessionOCV = null;
        if (!isPremium()) {
            currentSessionId = mocSegment.getSessionId();
            mSessionOCV = new HashMap<Long, String> ();
        }
        
        if (Global.DEBUG) Utility.zlogD(TAG, "fetchsend begin @"+Session.currentSession().getRunningTime());   
        
        Cursor cursor = null;  
        
        // flush all pending data in database write queue    
        DatabaseWriteQueue.getInstance().flushQueue();
        
        // Every use of the event database is wrapped in open/close while holding the mDbEvt
        // monitor. A maintainer adding database access must follow the same pattern.
        synchronized (mDbEvt) {
            try {
                mDbEvt.open();
                cursor = mDbEvt.fetchEvents();
            } catch (SQLException sql) {
                Utility.zlogE(TAG, "SQLException:", sql);
            } finally {
                mDbEvt.close();
            }
        } // synchronized section
        
        if (cursor == null) {
            if (Global.DEBUG) Utility.zlogD(TAG, "fetchsend null cursor");
            // reset run flag
            mFetchSendRunning.set(false);
            return;
        }
        
        // Get column indices so they may be compared against whatever
        // subset of columns was requested for the fetch
        int idxId = cursor.getColumnIndexOrThrow(mDbEvt.getDbkeyid());
        int idxSesId = cursor.getColumnIndexOrThrow(mDbEvt.getDbsesid());
        int idxOcv = cursor.getColumnIndexOrThrow(mDbEvt.getDbobcv());
        int idxOa = cursor.getColumnIndexOrThrow(mDbEvt.getDboa());

        // The shared error flag is cleared before this run, so the check after each send stops the
        // loop only for an I/O error seen since fetchsend began.
        HttpConstants.bGCommIoErr = false;
        long id = 0;
        String baseocv;
        String baseoa;
        String info;
        long sessionId = -1; 
        
        if (cursor.moveToFirst()) {
            boolean bFetch = true;
            do {
                id = cursor.getLong(idxId);
                baseocv = cursor.getString(idxOcv);
                baseoa = cursor.getString(idxOa);
                long baseSessionId = cursor.getLong(idxSesId);
                if (!isPremium()) {
                    // Later rows of the same session overwrite earlier ones, so the map keeps the
                    // last prefix string seen for each session.
                    mSessionOCV.put(baseSessionId, baseocv);
                }
                // The post body is the URL-encoded concatenation of the stored segment prefix and
                // the event data.
                info = encode(baseocv + baseoa);
                
                // mvlDspIds holds every id handed to CommHandler and not yet answered.
                // parseResults removes ids when their response arrives. A record still listed here
                // is skipped, so a re-fetched page does not send the same row twice.
                synchronized (mvlDspIds) {
                // Don't process a record that's already been given to CommHandler to send ...
                if (mvlDspIds.contains(id) == false)
                {
                    mvlDspIds.add(id);
                    
                    if (Global.DEBUG) Utility.zlogD(TAG, String.format("Process id %s: %s %s",
                            id, baseocv, baseoa));
                    
                    // Look ahead for records which occurred in the same connection
                    // attempt and can be appended to the current record with minimal
                    // additional overhead.
                    if (cursor.moveToNext()) {
                        ArrayList<Long> lAhead = new ArrayList<Long>();
                        long idAheadFirst = id;
                        do {
                            long idAhead = cursor.getLong(idxId);
                            sessionId = cursor.getLong(idxSesId);
                            String aheadocv = cursor.getString(idxOcv);
                            String aheadoa = cursor.getString(idxOa);
                            
                            // Keep track of last session's OCV string
                            if (!isPremium()) {
                                mSessionOCV.put(sessionId, aheadocv);
                            }
                            // A look-ahead record is merged into the current body when its
                            // common/verbose prefix equals the base prefix, or is a leading part
                            // of it. With base "abc", "abc" and "ab" merge, while "abd" and "abcd"
                            // do not.
                            boolean skipRec = baseocv.equals(aheadocv)
                                    || aheadocv.length() <= baseocv.length() && baseocv.startsWith(aheadocv);
                            String aheadoaEncoded = encode(aheadoa);
                            // Verify appending this record actually yields a body
                            // that will remain below the maximum acceptable size 
                            if (!adk.isRuxit && (info.length() + aheadoaEncoded.length() > MAX_HTTP_SEND_LEN)) {
                                // Outside Ruxit mode the encoded body may not grow past
                                // MAX_HTTP_SEND_LEN. With info at 1600 characters, a 60-character
                                // encoded record would give 1660 > 1650, so it starts a new
                                // request instead. The check uses the encoded length, which is
                                // what is actually posted.
                                skipRec = false;
                            }
                            if (skipRec == true) {
                                // Skip any already dispatched records
                                if (mvlDspIds.contains(idAhead) == false) {
                                    mvlDspIds.add(idAhead);
                                    lAhead.add(idAhead);
                                    baseoa += aheadoa;
                                    info += aheadoaEncoded;
                                }
                            } else {
                                // back up to process next fetched record
                                cursor.moveToPrevious();
                                // Step back one row so that the moveToNext in the outer loop lands
                                // on this record again and sends it as the base of its own
                                // request.
                                break;
                            }
                        } while (cursor.moveToNext()); // for all likely records in cursor
                        
                        // Save the child records associated with current cursor
                        if (lAhead.size() > 0) {
                            synchronized (mmBufEvts) {
                                // Only the base id travels with the request. This map lets
                                // parseResults find the merged child ids by the base id, so it can
                                // delete or release them together with the base.
                                mmBufEvts.put(idAheadFirst, lAhead);
                            }
                        }
                    } // captured look ahead records
        
                    HashMap<String, String> postParms = new HashMap<String, String>();
                    postParms.put("info", info);
                    
                    if (sessionId != mlSessionId) {
                        mlSessionId = sessionId;
                    }
        
                    CommHandler.getInstance().sendData(mtEventLoop.getEventHandler(),
                                                       id,
                                                       adk,
                                                       postParms,
                                                       "");
                }
                } // synchronized section on mvlDspIds
                
                // Check if all records retrieved up to this point have now been dispatched
                if (cursor.moveToNext() == false) {
                    // Before doing anything, close the cursor
                    cursor.close();
                    cursor = null;
                    
                    // Prepare to fetch more records if any exist
                    bFetch = false;
                    // The current page is used up. Fetch the next one; rows still in flight are in
                    // mvlDspIds and are skipped. An empty or failed fetch ends the loop.
                    synchronized (mDbEvt) {
                        try {
                            mDbEvt.open();
                            // retrieve the next 'page' of events
                            cursor = mDbEvt.fetchEvents();
                        } catch (SQLException sql) {
                            Utility.zlogE(TAG, "SQLException:", sql);
                        } finally {
                            mDbEvt.close();
                        }
                    } // synchronized section
                    if ((cursor != null) && (cursor.getCount() >= 1)) {
                        bFetch = cursor.moveToFirst();
                    }
                }
                // If an I/O error occurred stop sending data to the collector
                if (HttpConstants.bGCommIoErr == true) {
                    if (Global.DEBUG) Utility.zlogE(TAG, "Comm error, exiting");
                    // Stop after the current request if communication failed. Remaining records
                    // stay in the database for a later run.
                    bFetch = false;
                }
                
                // If there is no network connection stop trying to send
                if (isNetworkAvailable() == false) {
                    if (Global.DEBUG) Utility.zlogE(TAG, "Unexpected loss of network, exiting");
                    // Sending also stops as soon as no acceptable network is left; see
                    // isNetworkAvailable.
                    bFetch = false;
                }
                moreToSend = bFetch;
            } while (moreToSend);   // while have cursors and send events
        }
        
        if (cursor != null) {
            // Release database result caused by fetch.
            cursor.close();
        }
        
        // In the free edition, each session seen in the fetched rows other than the current one
        // gets an end-session event. The event is posted under UEM_UPDATE_ID together with the
        // last prefix string recorded for that session. The watchdog marks the session completed,
        // so at most one end event is sent per session.
        if (!isPremium()) {
            Iterator<Map.Entry<Long, String>> itrSession = mSessionOCV.entrySet().iterator();
            HashMap<String, String> postParms = new HashMap<String, String>();
            while (itrSession.hasNext()) {
                Map.Entry<Long, String> e = itrSession.next();
                if (e.getKey() != currentSessionId ) {
                    // Create end session event
                    if (SessionWatchdog.getInstance().isCompletedSession(e.getKey()) == false) {
                        if (Global.DEBUG) Utility.zlogD(TAG, String.format("Ending session %s with segment %s", e.getKey(), e.getValue()));
                        GomezSessionSegment sEnd = GomezSessionSegment.createEndSessionEvent();
                        String sEndString = encode(sEnd.createEventData(adk.isRuxit));
                        String sNoSess = encode(e.getValue());
                        
                        SessionWatchdog.getInstance().addCompletedSession(e.getKey());
                        
                        postParms.put("info", sNoSess + sEndString);
                        CommHandler.getInstance().sendData(mtEventLoop.getEventHandler(),
                                                           UEM_UPDATE_ID,
                                                           adk,
                                                           postParms,
                                                           "");                        
                    } else {
                        if (Global.DEBUG) Utility.zlogD(TAG, "End session event has already been created.");
                    }
                } else {
                    if (Global.DEBUG) Utility.zlogD(TAG, "Not going to send an end session for the current session.");
                }
            }
        }
        
        if (Global.DEBUG) Utility.zlogD(TAG, "fetchsend end @"+Session.currentSession().getRunningTime());
        
        // reset run flag
        mFetchSendRunning.set(false);
    }

    /**
     * Attempt to determine which action is associated with the current
     * request.
     *
     * @return				The UemAction for the currently executing
     *
     * Logic is:
     *
     * 1) If we are in a lifecycle segment, ignore it.  The lifecycle segment is
     * automatic and is not the nested segment we are looking for.
     *                                                                         
     * 2) Next try to get an action from the current thread.  It is possible that
     * a developer has opened a segment and is inside it then the web request is made
     * on the same thread.
     *                                                                        
     * 3) If the current thread has not started an action then we know we have one
     * single action spanning all threads.                           
     */
    public static UemAction findParentAction()
    {
        UemAction parentAction = ActionThreadLocal.getCurrentAction();
        if (parentAction instanceof LcAction) {
            parentAction = null; 
        }
        
        if (parentAction == null) {
            // not in a segment currently
            parentAction = AutoUemAction.getAutoUemAction();
        }
        
        return parentAction;
    }
    
    /**
     * Allow the core library to shutdown in an clean manner.
     * Current database event information is flushed.
     */
    public static void flushDataAndShutdown()
    {
        // The timer is stopped first, so its task cannot start its own shutdown or wake the sender
        // during this one.
        stopTimerLoop();
        shutdown(FLUSH_WAIT_TIME_MS);
    }

    /**
     * Purge unwanted events from the sqlite database.
     *
     * @return                      number of rows deleted.
     */
    
    public static int flushEvents()
    {
        int rowsDeleted = -1;
        
        if (mDbEvt == null) {
            return rowsDeleted;
        }
        
        // flush all pending data in database write queue
        DatabaseWriteQueue.getInstance().flushQueue();
        
        long oldTime = (System.currentTimeMillis() / 1000);
        // Events older than the send timeout are deleted. The cutoff is in epoch seconds; with the
        // default 12 ticks it is now − 12 × 10 = 120 s.
        oldTime -= (mSendEventTimeoutTicks * SECONDS_PER_TICK);
        
        int evtRows;
        // Delete any events which have been present for too long ...
        synchronized (mDbEvt) {
            mDbEvt.open();
            rowsDeleted = mDbEvt.cleanupEventsDate(oldTime);
            evtRows = mDbEvt.cleanupEventsRowCnt();
            mDbEvt.close();
        } // synchronized section
            
        mCalloutTable.purge();
        
        // N.B. need to wake up a sleeping send thread to ensure that it takes the fetch path
        //      in order to flush its data buffer before continuing with shutdown / new session

        if (evtRows != 0) {
            // a few events remaining that haven't yet been sent out,
            // send all remaining events immediately
            synchronized(mtEventSender) {  
                // The flag is set under the monitor before notify, so the woken sender takes the
                // fetchsend path.
                mForceSendEvent.set(true);
                mtEventSender.notify();
            }
        }
        
        return rowsDeleted;
    }
    
    /**
     *  Request an update of the UEM activation state by sending a beacon,
     *  unless an update is already pending.
     */
    
    public static void forceUemStateUpdate()
    {
        // Only one beacon is in flight at a time. parseResults clears mUemUpdatePending when the
        // beacon response (UEM_UPDATE_ID) arrives.
        if (mUemUpdatePending.compareAndSet(false, true) == false) {
            if (Global.DEBUG) Utility.zlogD(TAG, "forceUemStateUpdate: there's an update pending, we do not force another one");
        } else {
            if (Global.DEBUG) Utility.zlogD(TAG, "Requesting UEM activation state update ... sending " + adk.getBeacon(true));
            CommHandler.getInstance().sendBeacon(mtEventLoop.getEventHandler(), UEM_UPDATE_ID, adk);
        }
    }

    /**
     * Retrieve the unique identifier given to this application.
     *
     * @return                      application id string associated
     *                              with this application
     */
    public static String getApplicationId()
    {
        return mocSegment.getApplicationId();
    }
    
    /**
     * Get the location of the cache directory.
     *
     * @return                      File of cache directory
     */
    public static File getCacheLocation()
    {
        if (adk.getContext() != null) {
            return adk.getContext().getCacheDir();
        }
        return null;
    }
    
    /**
     * Retrieve the crash exception listener.
     */
    
    public static CrashListener getCrashListener()
    {
        // set the crash filter name
        if (adk.getContext() != null) {
            crashReporter.setPackageFilter(adk.getContext().getApplicationContext().getPackageName());
        }
        return crashReporter;
    }
    
    /**
     * Retrieve the current chained segments as a string.
     *
     * Each of the common, verbose and basic segments creates its event data
     * and the results are concatenated in that order.
     *
     * @return						concatenated string of segments
     */

    public static String getOcvbString()
    {
        return (mocSegment.createEventData(adk.isRuxit) +
                movSegment.createEventData(adk.isRuxit) +
                mobSegment.createEventData(adk.isRuxit));
    }
    
    /**
     * Calculate the request tag for the current parent action.
     *
     * @return                      calculated request tag
     */
    public static String getRequestTag()
    {
        // When UEM is inactive, an empty tag is returned and no request event is recorded.
        if (!isUemActive()) return EMPTY_STRING;
        
        return getRequestTag(findParentAction());
    }
    
    /**
     * Calculate the request tag.
     *
     * @param  parentId             parent id or 0 if no parent is
     *                              known
     * @return                      the request tag
     */
    
    public static String getRequestTag(long parentId)
    {
        return (new WebReqTag(parentId)).toString();
    }
    
    /**
     * Calculate the request tag.
     *
     * @param  parentAction         parent action or null if no parent
     *                              action is known.
     * @return                      the web request tag
     */
    
    public static String getRequestTag(UemAction parentAction)
    {
        // A parent id of 0 marks a request with no known parent action. Its event is kept as an
        // orphan.
        long parentId = (parentAction == null) ? 0 : parentAction.getTagId();
        String reqTag = getRequestTag(parentId);
        
        // add an event for this request tag
        if (parentId == 0) {
            // orphan event
            CustomSegment event = new CustomSegment(reqTag, 100, parentId);
            UemAction.addOrphanEvent(event);
            
            if (Global.DEBUG) {
                Utility.zlogD(TAG, String.format("Added an orphan %s id=%d pid=%d", event.getName(),
                        event.getTagId(), event.getParentTagId()));
            }
        } else {
            CustomSegment event = new CustomSegment(reqTag, 100, parentId);
            parentAction.addChildEvent(event);
            
            if (Global.DEBUG) {
                Utility.zlogD(TAG, String.format("Added an event %s id=%d pid=%d", event.getName(),
                        event.getTagId(), event.getParentTagId()));
            }
        }
        return reqTag;
    }

    public static long getSessionId()
    {
        return mocSegment.getSessionId();
    }
    
    /**
     * Get the state of UEM.
     *
     * @return                      2 if UEM is active, 1 otherwise
     */
    public static int getUemState()
    {
        return (isUemActive() ? 2 : 1);
    }
    
    /**
     * Retrieve the visitor id from the database
     *
     * @return                      visitor id
     */
    public static long getVisitorId()
    {
        if (mocSegment != null) {
            return mocSegment.getVisitorId();
        }
        Long dbId;
        // Without a live common segment, the id is read from the parameter database and created
        // there on first use.
        synchronized (mDbPrm) {
            mDbPrm.open();
            dbId = mDbPrm.fetchParmVisitorId();
            if (dbId == null) {
                // nothing in database yet
                mDbPrm.createParm();
                dbId = (long) 0;
            }
            if (dbId == 0) {
                // Generate a random initial visitor id
                long lId = 0;
                // The visitor id is the sum of three random 16-bit values shifted by 0, 8 and 16
                // bits. The pieces overlap, so they are added rather than combined bit by bit. The
                // result lies between 0 and 65535 × (1 + 256 + 65536) = 4,311,744,255, which fits
                // a long. A result of 0 is stored as is and treated as "no id yet" on the next
                // database lookup.
                for (int bc = 0; bc < 3; bc++) {
                    long shl = (long) (Math.random() * (1<<16));
                    lId += shl << (bc * Byte.SIZE);
                }
                // insert a row into the database
                dbId = lId;
                mDbPrm.updateParmVisitorId(dbId);
            }
            mDbPrm.close();
        } // synchronized section
        return dbId;
    }

    /**
     * Predicate indicating whether a usable wifi or non-roaming mobile
     * connection exists.
     *
     * @return                      true if a connection exists
     */
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager)adk.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
        if (allNetworkInfo == null)  return false;

        boolean isConnected = false;
        for (int i=0; i < allNetworkInfo.length; i++) {
            NetworkInfo networkInfo = allNetworkInfo[i];
            boolean networkStateConnected = false;    // This is the state of the current interface

            // An interface counts if it is connected or merely available. Mobile counts only when
            // not roaming, and other interface types never count.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                // Check if we're connected to a WiFi access point
                networkStateConnected = networkInfo.isConnected() || networkInfo.isAvailable();
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Check if we're connected via the Cell Net not roaming
                networkStateConnected = (networkInfo.isConnected() || networkInfo.isAvailable()) && !networkInfo.isRoaming();
            }
            if (networkStateConnected) {
                // Found conditions for an acceptable connection occurred on at least 1 interface
                isConnected = true;
                break;
            }
        }
        return isConnected;
    }
    
    /**
     * Return true if we are premium edition.
     *
     * @return				true if this library is premium edition
     */
    public static boolean isPremium()
    {
        return adk.isPremium();
    }

    /**
     * Predicator to indicate whether UEM is active.
     *
     * @return						true if active
     */
    public static boolean isUemActive()
    {
        return mUemActive.get();
    }
    
    /**
     * Parse the server response carrying the sample rate and an optional
     * premium URL.
     * 
     * @param oResult result received from server
     * @param bHttpPutOk true if the request succeeded
     * @param id unique id for a batch of events
     * @return true if an empty beacon response was received, otherwise the sample state
     */
    public static boolean parseElnetecUemResponse(String oResult, boolean bHttpPutOk, long id)
    {
        // Single quotes are removed and whitespace trimmed before the comma split. The empty-body
        // test below still uses the raw oResult.
        String responseData = oResult.trim().replaceAll("'", EMPTY_STRING);
        
        //
        // First initialization, from beacon
        //
        adk.setInSample(false);
        if (Global.DEBUG) Utility.zlogD(TAG, String.format("Results: %s bHttpPutOk: %s", oResult, bHttpPutOk));
        // A successful but empty body means different things by request. For the beacon
        // (UEM_UPDATE_ID) it means no sample rate is configured: UEM turns off and true is
        // returned. For an event batch it counts as accepted: UEM stays on, in sample, and false
        // is returned.
        if (oResult.length() == 0 && bHttpPutOk) {
            if (id == Core.UEM_UPDATE_ID) {
                if (Global.DEBUG) Utility.zlogD(TAG, "No sample rate received from server.  Please check" +
                                                    " your AccountId and AgentPath and try again.");
                mUemActive.set(false);
                adk.setInSample(false);
                return true;
            } else {
                mUemActive.set(true);
                adk.setInSample(true);
                return false;
            }
        }
        // The expected layout is "sampleRate[,url]", where url may be given as "expiryDate;url".
        String[] parts = responseData.split(",");    // split the response into its comma separated fields
        if (bHttpPutOk && responseData.length() > 0) {
            if (Global.DEBUG) Utility.zlogD(TAG, String.format("Results parsed [].length:%s %s", parts.length, Arrays.toString(parts)));

            if ( parts.length > 0 && parts[0].length() > 0) {
                Float fTmp = Utility.parseFloat("sampleRate", parts[0], 0f, 1f);
                if (fTmp == null || fTmp == 0) {
                    adk.setInSample(false);
                } else {
                    // Math.random() returns a value in [0, 1), so a rate of 1 always puts the
                    // device in sample. A rate of 0.25 does so on about one start in four.
                    adk.setInSample(fTmp != 0 && Math.random() <= fTmp);
                    adk.setSampleRate(fTmp);
    
                    if (Global.DEBUG) Utility.zlogD(TAG, "Randomly determined sample status set to: " + adk.getInSample());
                }
            }
            
            // A new collector URL is considered only while update retries remain.
            if ( parts.length > 1 && adk.getUpdateRetryCount() > 0
                    && parts[1].length() > 0) {
                String oriUrl = parts[1];
                if (Global.DEBUG) Utility.zlogD(TAG, "URL received from server: " + oriUrl);

                // split expiration date and url
                if (!oriUrl.startsWith("http") && oriUrl.contains(";")) {
                    // The "date;url" form applies only when the field does not itself start with
                    // "http".
                    String[] urlSplit = oriUrl.split(";");
                    oriUrl = urlSplit[1];
                    Date expire_date = Utility.parseDate(urlSplit[0]);
                    
                    // If the expiry date is past or cannot be parsed, the URL is ignored and the
                    // current sample decision stands.
                    if (Utility.isInThePast(urlSplit[0]) != 0 || expire_date == null) {
                        // expire date has passed, keep running in free mode
                        mUemActive.set(true);
                        return adk.getInSample();
                    }
                    
                    adk.setPremiumExpiryDate(expire_date, true);
                }
                
                // for Free Edition, or Premium Edition with expiration date not passed
                if (URLUtil.isValidUrl(oriUrl) == true) {
                    if (Global.DEBUG) Utility.zlogD(TAG, "URL appears to be valid, proceeding to connection test.");
                    adk.setmUrl(oriUrl);
                    // Switching to the new URL forces an immediate beacon and takes this session
                    // out of sample until that beacon is answered.
                    mForceUemUpdate.set(true);   // force beacon refresh immediately
                    adk.setUpdateRequired();
                    adk.setInSample(false);      // Turn off UEM from current session
                } else {
                    if (Global.DEBUG) Utility.zlogD(TAG, "Invalid URL detected, continuing in Free Edition mode.");
                }
            }
        }
        
        // mUemActive is only set here, never cleared. Clearing happens in shutdown, on failures,
        // or on an empty beacon response.
        if (adk.getInSample()) {
            mUemActive.set(true); // cleared in shutdown or startup
        }        
        return adk.getInSample();
    }
    
    /**
     * Parse a response from the server and use the information to decide
     * whether to start or stop gathering performance data and regulate
     * other operational settings.
     *
     * @param  resultJson           the response body
     * @return                      true if the response could be parsed.
     */
    public static boolean parseDynatraceResponse(String resultJson)
    {
        ServerResponseProcessor.AdkConfigSettings config = ServerResponseProcessor.parseDynatraceResponse(resultJson);
        
        if (config == null) {
            mUemActive.set(false);
            return false;
        }
        
        // UEM state, protocol version and every non-null setting are taken from the parsed
        // response. Null settings keep their previous values.
        mUemActive.set(config.uemActive);
        if (config.versionNum != null) {
            adk.protocolVersion = config.versionNum;
        }
        
        // A timeout given in seconds is rounded up to whole ticks of SECONDS_PER_TICK. 25 s gives
        // (25 + 9) / 10 = 3 ticks, 30 s gives 3, 31 s gives 4, and 0 s gives 0.
        if (config.sendEventTimeout != null) {
            // convert number of seconds to ticks
            mSendEventTimeoutTicks = (config.sendEventTimeout + SECONDS_PER_TICK - 1)
                    / SECONDS_PER_TICK;
            mCalloutTable.changeSendEventTimeout(mSendEventTimeoutTicks);
            if (Global.DEBUG)
                Utility.zlogD(TAG, String.format("Send event timeout set to: %s ticks",
                        mSendEventTimeoutTicks));
        }
        
        Integer collectLcdData = config.collectLcData;
        if (collectLcdData != null) {
            // based on server config
            mCollectLcData.set(collectLcdData);
            // Capture mode follows the policy first. When UEM is inactive it is forced off
            // afterwards, regardless of the policy.
            LcContext.getInstance().setCaptureMode(shouldCollectLcData());
        }
        // make sure LC is turned off when server disables UEM
        if (!mUemActive.get()) LcContext.getInstance().setCaptureMode(false);
        
        Integer sendCrashData = config.sendCrashData;
        if (sendCrashData != null) {
            setSendCrashData(sendCrashData);
        }
        
        Integer sendErrorData = config.sendErrorData;
        if (sendErrorData != null) {
            mSendErrorData.set(sendErrorData);
        }
        
        Integer serverId = config.serverId;
        if (serverId != null) {
            adk.serverId = serverId;
        }
        
        Integer postSizeLimit = config.postSizeLimit;
        if (postSizeLimit != null) {
            adk.postSizeLimit = postSizeLimit;
        }
        
        Integer visitTimeout = config.visitTimeout;
        if (visitTimeout != null) {
            adk.visitTimeout = visitTimeout;
        }
        
        return true;
    }

    /*
    ** parseResults
    **
    ** Handle the response from the server.
    ** bUpdate tracks whether the response updated the UEM state
    */
    public static void parseResults(String oResult, long id, boolean bHttpPutOk)
    {
        if (Global.DEBUG) Utility.zlogD(TAG, String.format("Result: %s Id: %d Success: %b", oResult, id, bHttpPutOk));
        
        boolean bUpdate = false;
        String responseData = oResult.trim();
        
        if (bHttpPutOk) {
            // update adk data
            switch (adk.getAdkEditionIdentifier()) {
                case 0:
                    bUpdate = parseElnetecUemResponse(responseData, bHttpPutOk, id);
                    break;
                    
                case 1:
                    // fall through
                case 2:
                    bUpdate = parseDynatraceResponse(responseData);
                    break;
            }
            
            // bUpdate together with a pending update means the new pipeline answered. Its URLs are
            // saved and the edition switches to premium.
            if (bUpdate && adk.isUpdateRequired()) {
                // successfully migrated to premium pipeline, now store our new
                // premium URLs to SharedPreferences
                if (Global.DEBUG)
                    Utility.zlogD(TAG, "Successfully migrated to Premium Edition. Saving premium URL to SharedPreferences.");
                adk.persistUrlsToSharedPreferences();
                adk.setPremiumEdition();
            }
        }
        
        if (id == UEM_UPDATE_ID) {
            //
            // Handle the response to a beacon
            //
            mUemUpdatePending.set(false);
            // When the beacon failed or was not accepted, there are two outcomes. If retries are
            // used up during a pipeline switch, the startup URL is restored and one more beacon is
            // forced. Otherwise the failure is reported to the connection monitor and UEM is
            // marked inactive.
            if (!bHttpPutOk || !bUpdate) {
                // http connection failure or response error
                if (adk.getAndDecrementRetryCount() <= 0 && adk.isUpdateRequired()) {
                    // finally failed pipeline switch after retry, revert to old pipeline URLs, then send one more BEACON
                    if (Global.DEBUG) Utility.zlogD(TAG, "Failed to migrate to Premium Edition, reverting to Free Edition for this session.");
                    // Reverts to the URL recorded at startup for the rest of this session.
                    adk.setmUrl(adk.getThisStartupUrl());
                    mForceUemUpdate.set(true);      // need one BEACON update
                    adk.setFreeEdition();
                } else {
                    if (mtTimer != null && connAttemptMonitor != null) {
                        connAttemptMonitor.notifyConnectionState(false);
                    }
                    mUemActive.set(false);
                }                
            } else {
                // A successful beacon resets the reconnection monitor.
                if (mtTimer != null && connAttemptMonitor != null) {
                    connAttemptMonitor.notifyConnectionState(true);
                }
            }
            
            if (Global.DEBUG) {
                Utility.zlogD(TAG, String.format("UEM state update: uemStateUpdated: %b UEM state: %b mForceUemUpdate: %b", bUpdate, mUemActive.get(), mForceUemUpdate.get()));
            }
        }
        else if (id > 0) {
            //
            // Handling events send, 
            // 1. If session was successfully sent, remove it from DB
            // 2. if send failed, for the same records, if it failed N times in a row, purge the session and reset counter, otherwise retry
            //
            String dbg_once = null;
            if (Global.DEBUG) dbg_once = "Result: %s Id: %s failed, retry on next cycle";
            
            // A successful post deletes the base record here; merged child records are deleted in
            // the loop below.
            if (true == bHttpPutOk) {
                if (mtTimer != null && connAttemptMonitor != null) {
                    connAttemptMonitor.notifyConnectionState(true);
                }
                removeEventData(id);
            }
            else {
                // For batches of events, dbg goes here if send fails
                if (Global.DEBUG) Utility.zlogD(TAG, String.format(dbg_once, responseData, id));
                mUemActive.set(false);
                if (mtTimer != null && connAttemptMonitor != null) {
                    connAttemptMonitor.notifyConnectionState(false);
                }
                // Drop this session of data if it can never be sent
                // to prevent a buildup of backlogged sessions.
                synchronized(mlLastId) {
                    // check if this is a new sendEvent() call
                    if (mlLastId != id) {
                        // treat this id as new
                        mlLastId = id;
                        // On the first failure of a batch id the retry budget is set to the
                        // configured maximum. Each further consecutive failure of the same id then
                        // takes one off the budget. With a maximum of 3, failures one to three
                        // leave the budget at 3, 2 and 1, and the fourth failure brings it to 0
                        // and deletes the records. A failure of any other id in between starts the
                        // count over for that id.
                        miLastIdRetry = adk.getCommMaxRetries();
                    } else {
                        --miLastIdRetry;
                        // Below 1 the whole batch is deleted from the event database under its id,
                        // so it is never fetched again. Child ids merged into it are still only
                        // released from the dispatched set further down, not deleted.
                        if (miLastIdRetry < 1) { // consecutive failure retry limit reached, delete entire session
                            if (Global.DEBUG) Utility.zlogE(TAG, String.format("Id:%s retry limit, delete session", id));
                            synchronized (mDbEvt) {
                                mDbEvt.open();
                                mDbEvt.cleanupEventsId(id);
                                mDbEvt.close();
                            }
                        } else {
                            // This is a retry-able sendEvent(), retry remaining
                            if (Global.DEBUG) Utility.zlogD(TAG, String.format("Id:%s retries left: %s", id, miLastIdRetry));
                        }
                    }
                }
            }

            // Check for any child ids associated with the current base id
            synchronized (mvlDspIds) {
                // Child ids are deleted only on success. On success or failure they leave the
                // dispatched set, so a failed batch can be fetched and sent again.
                ArrayList<Long> lIds = mmBufEvts.get(id);
                if (lIds != null) {
                    for (int bc = 0; bc < lIds.size(); bc++) {
                        Long tmpId = lIds.get(bc);
                        if (true == bHttpPutOk) {
                            removeEventData(tmpId);
                        } else if (Global.DEBUG) {
                            // For each child batches of events, dbg goes here if send fails
                            Utility.zlogD(TAG, String.format(dbg_once, responseData, tmpId));
                        }
                        mvlDspIds.remove(tmpId);
                    }
                    // Remove the base id and associated array of child ids
                    mmBufEvts.remove(id);
                }
                
                // Remove the base id from the list of current ids
                mvlDspIds.remove(id);
            }
        }
    }

    /**
     * Prepend the current segment data to the given payload and persist it.
     * 
     * @param sData                 The payload dispatched from another event function to
     *                              be written into the sqlite database.
     */
    public static void persistEventCmn(String sData)
    {
        // Segments are refreshed just before their data is captured, so each stored event reflects
        // the state at persist time.
        mocSegment.update(false);
        // For better temporal granularity of network times
        movSegment.update(Session.currentSession());

        if (!isPremium()) {
            SessionWatchdog.getInstance().updateSessionActivity();
        }
        
        String sFirst = null;
        String sOCV = null;
        // Right after startNewSession sets mbObSend, the first event carries the full common,
        // verbose and basic segments, and then clears the flag. After that, free-edition events
        // carry only common and verbose. The premium edition always carries all three.
        if(mbObSend == false && !isPremium()) {
            // Only send basic segment on first event following
            // session purge.
            sFirst = mocSegment.createEventData(adk.isRuxit);
            sOCV = movSegment.createEventData(adk.isRuxit);
            sFirst += sOCV;
        } else {
            sFirst = getOcvbString();
            mbObSend = false;
        }
        
        persistEventData(sFirst, sData);
    }
    
    /**
     * Hand the data to the database write queue to be stored in the event database.
     *
     * @param  sFirst               The fixed portion of the data to be stored (basic, verbose, etc.)
     * @param  sData                The data to be concatenated with sFirst and written to the
     *                              database.
     */
    public static void persistEventData(String sFirst, String sData)
    {
        // writing is performed by the database write queue
        // to ensure immediate return back to caller
        if (Global.DEBUG)
            Utility.zlogD(TAG, String.format("Store %dbytes",
                    sFirst.length() + sData.length()));
        // The session id is captured when the record is queued, not when the queue writes it. An
        // event therefore keeps its session even if a new session starts in between.
        DatabaseWriteQueue.getInstance().accept(new DatabaseWriteQueue.DatabaseRecord(sFirst, sData, mocSegment.getSessionId()));
    }

    /**
     * Post a crash report to the collector.
     *
     * @param  zipFilename          full path of the name of the file
     *                              containing the zip data.
     * @param  postParms            postParms.
     * @return                      response code
     */
    public static int postCrashData(String zipFilename, Map<String, String> postParms)
    {
        return CommHandler.getInstance().sendCrashFile(adk, zipFilename, postParms);
    }
    
    /**
     * Remove a record from the event database by its sequence id.
     * 
     * @param id                    sequence id of record to be removed
     * @return                      true if success, false otherwise
     */
    public static boolean removeEventData(long id)
    {
        boolean bRet;
        if (Global.DEBUG) Utility.zlogD(TAG, "removeEventData: " + id);
        
        synchronized (mDbEvt) {
            mDbEvt.open();
            bRet = mDbEvt.deleteEvents(id);
            mDbEvt.close();
        }
        
        if (!bRet)
        {
            Utility.zlogE(TAG, "removeEventData failed Id:" + id);
        }
        return bRet;
    }

    /**
     * Removes a completed event action from the call out table.
     *
     * @param  segment              segment to remove
     */
    public static void removeFromCalloutTable(CustomSegment segment)
    {
        mCalloutTable.removeActionSendEvent(segment);
    }
    
    /**
     * Save a segment by persisting it to the event database.
     *
     * @param  segment              segment to be saved
     */
    public static void saveSegment(CustomSegment segment)
    {
        saveSegment(segment, segment.getName(), segment.getType());
    }
    
    /**
     * Save the data from a segment by persisting it to the event database.
     *
     * @param  segment                  segment to be saved
     * @param  name                     event name
     * @param  type                     segment type
     */
    
    public static void saveSegment(CustomSegment segment, String name, int type)
    {
        // A null segment (invalid addEvent type) or a segment not yet finalized is not stored.
        if (segment == null) return;
        if (!segment.isFinalized()) return;
        
        String aggregateData = segment.createEventData(adk.isRuxit);

        // Before startup has created the segments, only LcAction segments are kept. They wait in
        // the callout table's pending list until the timer task persists them. Every other early
        // event is dropped.
        if (coreIsReady()) {
            // Save event to database
            persistEventCmn(aggregateData);
            // signal CalloutTable that first event was saved
            if (CustomSegment.firstSendOccurred.get() == 0) {
                // firstSendOccurred moves from 0 to 1 here. The timer task later moves it from 1
                // to 2 and forces one send, so the first saved event goes out without waiting for
                // a send timeout.
                CustomSegment.firstSendOccurred.set(1);
            }
        } else {
            // post data to queue if not yet startup 
            if (segment instanceof LcAction) {
                mCalloutTable.addPendingItem(aggregateData);
            
                if (CustomSegment.firstSendOccurred.get() == 0) {
                    CustomSegment.firstSendOccurred.set(1);
                }
                if (Global.DEBUG) Utility.zlogD(TAG, "Saved action " + segment.getName());
            } else {
                // other early events are thrown away
                if (Global.DEBUG) Utility.zlogD(TAG, "discarded");
            }
        }
        // Type 2 ends an action, so its entry leaves the callout table even if the segment was not
        // stored.
        if (type == 2) {
            mCalloutTable.removeActionSendEvent(segment);
        }
    }
    

    /**
     * Send crash data.  This is can be an error or a crash.
     * 
     * @param zipFile zipped bundle to send
     * @param postParms parametrs to accompany the post request.
     *
     * @return result of postCrashData, or 500 if unavailable
     */
    public static int sendCrashData(String zipFile, Map<String, String> postParms)
    {
        if (zipFile == null) return HttpConstants.HTTP_RC_500;    // return a failure code
        
        int iResponseCode = HttpConstants.HTTP_RC_500;
        // Network access is not allowed on the main thread. There the post runs on a worker, and
        // the caller waits at most FLUSH_WAIT_TIME_MS (5 s).
        boolean isOnUiThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        
        if (isOnUiThread) {
            // can't make network request on UI thread.
            // use worker thread instead and wait for a fixed time.
            PostCrashReportThread worker = new PostCrashReportThread(zipFile, postParms);
            worker.start();
            try {
                worker.join(FLUSH_WAIT_TIME_MS);
            } catch (InterruptedException e) {}
            
            // If the worker has not finished within the wait, its default code 500 is returned.
            iResponseCode = worker.getRespCode();
        } else {
            iResponseCode = postCrashData(zipFile, postParms);
        }
        
        return iResponseCode;
    }

    /** 
     * Set the gps location to be used when building a request.
     *
     * @param gps                   The GPS location.
     * @return                      always 2
     */
    public static int setGpsLocation(Location gps)
    {
        if (Global.DEBUG && gps != null) {
            Utility.zlogD(TAG, String.format("SetGpsCoord Lat:%s Lon:%s",
                    gps.getLatitude(), gps.getLongitude()));
        }
        mocSegment.setGpsLocation(gps);
        return 2;
    }
    
    /**
     * Sets the data collection policy for crash reports.
     * @param policy a data collection policy flag
     */
    public static void setSendCrashData(int policy) {
        mSendCrashData.set(policy);
    }
    
    /**
     * Returns whether lifecycle data should be collected based on data collection policies.
     * @return whether lifecycle data should be collected.
     */
    public static boolean shouldCollectLcData() {
        return shouldSendData(mCollectLcData);
    }
    
    /**
     * Returns whether crash data shall be sent based on data collection policies.
     * This policy is separate from the error data in that it also depends on
     * mInitialCrashSetting and the premium edition.
     * @return whether crash data shall be sent.
     */
    public static boolean shouldSendCrashData() {
        // Crash data needs the initial crash setting and the premium edition, whatever the server
        // policy says.
        if (!mInitialCrashSetting || !isPremium()) {
            return  false;
        }
        return shouldSendData(mSendCrashData);
    }
    
    /**
     * Evaluates a data collection policy.
     * 
     * @param policy a data collection policy: 0 deny, 1 allow, 2 only on wifi
     * @return whether data should be sent based on the data collection policy.
     */
    public static boolean shouldSendData(AtomicInteger policy) {
        // Policy values other than 0, 1 and 2 deny sending.
        if (policy.get() == 0) {
            return false;
        } else if (policy.get() == 1) {
            return true;
        } else if (policy.get() == 2) {
            // check for wifi
            return metrics.isWiFiConnection();
        }
        return false;
    }    
    
    /**
     * Returns whether error data shall be sent based on data collection policies.
     * @return whether error data shall be sent.
     */
    public static boolean shouldSendErrorData() {
        return shouldSendData(mSendErrorData);
    }
    
    /**
     * Gracefully shutdown the subsystem.
     *
     * @param  timeoutMs            Maximum time (in milliseconds) to wait for send queue to flush
     * @return                      the UEM state
     */
    public synchronized static int shutdown(long timeoutMs)
    {
        // Local copies keep the threads being shut down fixed even if startup replaces the static
        // fields meanwhile.
        final Thread mtEventSenderRef = mtEventSender;
        final EventLoopThread mtEventLoopRef = mtEventLoop;
        if (!isPremium()) {
            SessionWatchdog.getInstance().endThisSession();
            SessionWatchdog.getInstance().rest();
        }
        
        // The write queue is stopped before the final send, so no new records are queued while the
        // sender flushes.
        DatabaseWriteQueue.getInstance().stopThread();
        
        // Let sendData know that UEM shutdown is in progress and that no new data need to be sent,
        // data already written to Db have to be processed
        mUemActive.set(false); // protect against new event creation
        LcContext.getInstance().setCaptureMode(false);
        
        if ( Global.DEBUG)
        {
            Utility.zlogD(TAG, String.format("Shutdown allocated time: %s ms threadId=%s",
                                             timeoutMs,
                                             mtEventSenderRef.getId()));
        }
        // When an update is pending, or the timeout is below 100 ms, the wait for the sender
        // thread is skipped. The timer task passes 99 for exactly this reason.
        long mStartTime = System.currentTimeMillis();
        // The notify happens under the sender's monitor with mEventSenderActive already false. The
        // sender runs one last pass, with a forced fetchsend, and then leaves its loop.
        synchronized(mtEventSenderRef) {    // flush remaining events from current session
            mForceSendEvent.set(true);
            mEventSenderActive = false; // flush pending, enforced single send
            mtEventSenderRef.notify();
        }
        
        // Is there an active UEM update pending or is there no time for the
        // event thread to terminate gracefully?
        if (mUemUpdatePending.get() || (timeoutMs < 100)) {
            // Don't join() if there's an update pending or little time remains
            if ( Global.DEBUG) {
                Utility.zlogD(TAG, "UEM state update pending or limited time, skip events flush");
            }
        } else {
            // Wait up to the maximum amount of time alloted to the event thread
            // to terminate gracefully ...
            if (mtEventSenderRef.isAlive() == true) {
                try {
                    mtEventSenderRef.join(timeoutMs);
                    if (Global.DEBUG) {
                        if (mtEventLoopRef.getEventHandler() != null) {
                            Utility.zlogD(TAG, "hasMessages:" + mtEventLoopRef.getEventHandler().hasMessages(0));
                        } else {
                            Utility.zlogD(TAG, "Null mtEventLoop.getEventHandler()");
                        }
                    }
                } catch (InterruptedException e) {
                    Utility.zlogE(TAG, String.format("Thread to send final events Interrupted, allotted time: %s ms", timeoutMs), e);
                }
                if (mtEventSenderRef.isAlive() == true) {
                    Utility.zlogE(TAG, String.format("Thread to send final events didn't complete in allotted time:%s ms", timeoutMs));
                }
            }
        }
        
        mtEventLoopRef.shutdown();
       
        long lEnd = System.currentTimeMillis();
        if ( Global.DEBUG)
        {
            Utility.zlogD(TAG, String.format("Shutdown took: %s ms threadID=%s",
                                             (lEnd - mStartTime),
                                             mtEventSenderRef.getId()));
        }
        // mUemActive was cleared above, so this normally returns 1.
        return getUemState();
    }
    
    /**
     * Initiate a new session.
     *
     * @param  lForceNew            true to force a new session
     * @return                      always 2
     */
    public static int startNewSession(boolean lForceNew)
    {
        if (Global.DEBUG) Utility.zlogD(TAG, "startNewSession");
        
        // First enforce the session behavior, then handle everything else
        if (lForceNew) {
            Session.startNewSession();
        } else {
            Session.startNewSessionIfNeeded();
        }
        
        // insert a row into the database
        synchronized (mDbPrm) {
            // The session id counter is incremented under the parameter database lock. The new id
            // goes to the common segment and the watchdog before any event of the new session is
            // stored.
            mDbPrm.open();
            long id = mDbPrm.incrParmSessionId();
            mDbPrm.close();
            
            mocSegment.setSessionId(id);
            
            // Tell the new session about its session ID
            SessionWatchdog.getInstance().setSessionId(id);
        }
        
        // Segments are refreshed and mbObSend set so that the first event of the new session
        // carries the basic segment.
        LcContext.getInstance().setCaptureMode(true);
        mocSegment.update(true);
        mobSegment.update();
        movSegment.update(Session.currentSession());
        mbObSend = true;
        
        // remove partially sent event objects from previous session
        if (flushEvents() > 0 && !isPremium()) {
            // tell server a session has just purged
            saveSegment(GomezSessionSegment.createPurgeEvent());
        }
        
        // Old events are removed first. In the free edition, a purge event is stored if any rows
        // were removed.
        final Context context = adk.getContext();
        // mocSegment exists at this point, so the visitor id comes from the segment, not the
        // database.
        final long visitorId = getVisitorId();
        final long sessionId = getSessionId();
        CookieCreator.setDtCookieForJsAgent(context, visitorId, sessionId, adk.applicationId, adk.getmUrl());
        CookieCreator.setDtCookieForWsAgent(context, adk.getmUrl(), "MT2_0_0_" + adk.applicationId + "_0_0_0");

        return 2;
    }
    
    /**
     * Called an event timer is to be started.
     */
    public static void startTimerLoop()
    {
        startTimerLoop(true);
    }
    
    public static void startTimerLoop(boolean isNewConnectionAttemptMonitor)
    {
        // Only one timer runs at a time. stopTimerLoop clears mtTimer so that a later start can
        // create a new one.
        if (mtTimer != null) {
            if (Global.DEBUG) Utility.zlogD(TAG, "TaskTimer already exists");
            return;
        }
        if (isNewConnectionAttemptMonitor || connAttemptMonitor == null) {
            connAttemptMonitor = new ConnectionAttemptMonitor(adk.getCommMaxRetries());
        }
        
        mtTimer = new Timer();
        
        TimerTask taskTimer = new TimerTask()
        {
            long uemLastUpdate = 0;
            
            @Override
            public void run()
            {
                // Process any events queued before UEM shutdown
                Vector<CalloutTable.PendingItem> vPend = mCalloutTable.removePendingItems();
                // Events held back before startup are persisted first, in the order they were
                // queued.
                if (vPend != null) {
                    while (vPend.size() > 0) {
                        Core.persistEventCmn(vPend.remove(0).data);
                    }
                }
                
                // if we are done with all reconnection attempts, stop the timer and shut down
                if (!connAttemptMonitor.moreAttemptsAllowed() && !mUemUpdatePending.get() && !isUemActive()) {                    
                    // With no reconnect attempts left, no beacon pending and UEM inactive, the
                    // timer stops itself. It then shuts down with 99 ms, which skips waiting for
                    // the sender.
                    mtTimer.cancel();
                    mtTimer = null;
                    Core.shutdown(99);  // too little time to wait for a final flush
                    connAttemptMonitor = null;
                    return;
                }
                long currentSnapshot = Session.currentSession().getRunningTime();
                long diffLastCheck = (currentSnapshot-uemLastUpdate);
                
                // While a reconnect wait is in progress, the tick does nothing until the monitor
                // allows the next attempt.
                if (connAttemptMonitor.reconnAttemptInProgress()) {
                    mForceUemUpdate.set( connAttemptMonitor.isTimeToConnect() );
                    if (!mForceUemUpdate.get()) {
                        if (Global.DEBUG) {
                            Utility.zlogD(TAG, String.format("ReconnWait: mUemActive=%b lastCheck=%ss ago",
                                                             mUemActive.get(),
                                                             String.valueOf(diffLastCheck/1000)));
                        }
                        return; // waiting period hasn't elapsed
                    }
                }
                
                // last BEACON update was more than 2 hours ago -> retry to get settings
                if ((diffLastCheck) >= 7200 * 1000) {
                    // The 7200 × 1000 ms threshold forces a settings refresh at least every two
                    // hours of session running time.
                    mForceUemUpdate.set(true);
                }
                
                if (!mForceUemUpdate.get()) {
                    mForceUemUpdate.set( connAttemptMonitor.isTimeToConnect() );
                }
                if (Global.DEBUG) {
                    Utility.zlogD(TAG, String.format("TaskTimer mForceUemUpdate=%b "
                                                     + "mUemActive=%b",
                                                     mForceUemUpdate.get(),
                                                     mUemActive.get()));
                }

                // With UEM inactive and no beacon due, the sender is not woken.
                if ( !mUemActive.get() && !mForceUemUpdate.get() ) return; // leave shortly if UEM is inactive and we are not going to query server
                
                // A send is due when the callout table's timeout has passed, or once after the
                // first event was saved (state 1 → 2).
                mForceSendEvent.set(mCalloutTable.isItTimeToSend());
                if (CustomSegment.firstSendOccurred.get() == 1) {
                    mForceSendEvent.set(true);
                    CustomSegment.firstSendOccurred.set(2);
                }
                if ( Global.DEBUG)
                {
                    Utility.zlogD(TAG, String.format("TaskTimer mForceSendEvent=%s thread ID=%d",
                                                     mForceSendEvent.get(), mtEventSender.getId()));
                }

                if ( mForceSendEvent.get() || mForceUemUpdate.get() )
                {
                    synchronized(mtEventSender) {
                        mtEventSender.notify();
                    }
                    // The two-hour refresh interval is measured from the last time the sender was
                    // woken.
                    uemLastUpdate = Session.currentSession().getRunningTime();  // reset monitor to ensure updates will not be made prematurely
                }
            }
        };
        
        // The first tick runs immediately, then every 10 × 1000 = 10,000 ms.
        mtTimer.schedule(taskTimer, 0, 1000 * SECONDS_PER_TICK);
        if ( Global.DEBUG) Utility.zlogD(TAG, "TimerLoop started");
    }

    /**
     * Startup the subsystem.
     *
     * @param  appId                a string containing the Application Id.
     * @param  serverUrl            a string containing the server URL.
     * @param  bGHttpsAnyCert       set to true to not validate that the server cert is from a CA
     * @param  keyStore             key store holding the server cert used to verify the server
     * @return                      2 upon success, 1 if the databases are unavailable,
     *                              -5 for an invalid application id or server URL.
     */
    public static int startup(Context context, String appId, String serverUrl, boolean bGHttpsAnyCert, KeyStore keyStore)
    {
        Utility.zlogD(TAG, String.format("ElnetecUEM version %s.%s", Version.getVersion(),Version.getBuildNumber()));
        
        // A missing application id or server URL returns -5 before any state is changed.
        if (appId == null || appId.length() == 0) {
            Utility.zlogD(TAG, "Application id is invalid");
            return -5;
        }
        if (serverUrl == null || serverUrl.length() == 0) {
            Utility.zlogD(TAG, "Server name is invalid");
            return -5;
        }
        
        adk.setContext(context);
        adk.setmUrl(serverUrl);
        adk.setThisStartupUrl(serverUrl);
        adk.setApplicationId(appId);
        LcContext.getInstance().setAppId(adk.applicationId);
        metrics = AndroidMetrics.getInstance();
        adk.determineFreeOrPremium(serverUrl);
        if (Global.DEBUG) Utility.zlogD(TAG, "adkEdition set to "+adk.getAdkEditionIdentifier());
        HttpConstants.bGHttps = serverUrl.startsWith("https");
        if (Global.DEBUG) Utility.zlogD(TAG, String.format("Using https communication: %s", HttpConstants.bGHttps));
        
        HttpConstants.bGHttpsAnyCert = bGHttpsAnyCert;
        HttpConstants.mKeyStore = keyStore;

        // The first startup in a process keeps a session that is still valid. A later startup
        // resets lifecycle data and always starts a new session.
        if (isFirstStartup.get() == true) {        
            Session.startNewSessionIfNeeded();
        } else {
            // Restart a session on a later startup
            LcContext.getInstance().resetLifecycleData();
            Session.startNewSession();
        }
        
        // set the crash filter name
        crashReporter.setPackageFilter(context.getApplicationContext().getPackageName());
        
        // Both databases are opened once per process and kept across shutdown and startup. Without
        // them startup stops with 1, before any thread is started.
        if (mDbPrm == null)
            mDbPrm = DatabaseHandler.getParmDatabase(adk.isRuxit);
        if (mDbEvt == null)
            mDbEvt = DatabaseHandler.getEventDatabase(adk.isRuxit);
        if (mDbEvt == null || mDbPrm == null) {
            return 1;
        } else {
            // start the consumer thread of the database write queue
            DatabaseWriteQueue.getInstance().start();
        }

        mvlDspIds = new Vector<Long>();
        
        // Load the saved preferences
        adk.loadPreferences();
        
        // all segments must be created just before obtaining a visitor id
        mobSegment = new BasicSegment();
        movSegment = new VerboseSegment();
        // On a later startup mocSegment still holds the previous segment, so the visitor id is
        // taken from it, not from the database.
        mocSegment = new CommonSegment(getVisitorId());

        // start the timeout ticks
        mCalloutTable.changeSendEventTimeout(mSendEventTimeoutTicks);

        mUemUpdatePending.set(false);

        // kick off event loop thread
        mtEventLoop = new EventLoopThread(context);
        mtEventLoop.start();
        
        // kick off platform event sender
        if (mtEventSender != null && mtEventSender.isAlive()) {
            // A sender left from an earlier startup is interrupted; its wait() throws and the
            // thread ends.
            try {
                mtEventSender.interrupt();
            } catch (Exception e) {
                // ignore 
            }
        }
        
        // The sender waits on its own monitor. Callers wake it with synchronized(mtEventSender)
        // and notify(). mEventSenderActive is read right after waking, so the pass after
        // shutdown's notify is the last one.
        mtEventSender = new Thread() {
            @Override
            public void run() {
                mEventSenderActive = true;
                boolean active;
                try {                
                    do {
                        synchronized(this) {
                            this.wait();
                            active = mEventSenderActive;
                        }
                        if (Global.DEBUG) Utility.zlogD(TAG, String.format("EventSender active ... mForceSendEvent=%b mForceUemUpdate=%b", mForceSendEvent.get(), mForceUemUpdate.get()));
                        if (isNetworkAvailable()) {
                            if (Global.DEBUG && mForceUemUpdate.get() && mForceSendEvent.get()) {
                                Utility.zlogD(TAG, "Sending data instead of beacon");
                            }
                            // send events if exist, otherwise, send beacon
                            if (mForceSendEvent.compareAndSet(true, false)) {
                                // Consuming mForceSendEvent gives events priority over a beacon.
                                // The response to an event post is parsed like a beacon response,
                                // so a pending beacon request is dropped.
                                Core.fetchsend();
                                mForceUemUpdate.set(false);
                            } else {
                                // refresh the UEM state from the server
                                if (mForceUemUpdate.get()) {
                                    mForceUemUpdate.set(false);
                                    Core.forceUemStateUpdate();
                                }
                            }
                        } else {
                            if (Global.DEBUG) Utility.zlogD(TAG, "Network not available");
                        }
                    } while (active);
                } catch (InterruptedException ex) {
                    if (Global.DEBUG) Utility.zlogD(TAG, "EventSender interrupted");
                }
            }
        };
        mtEventSender.setName(Global.LOG_PREFIX);
        mtEventSender.start();        
        
        isFirstStartup.set(false);
        // UEM is marked active before anything can reach the server, so a server response that
        // turns it off is not undone by startup.
        mUemActive.set(true);
        
        // The new session starts only after the sender thread exists, because flushEvents may
        // notify mtEventSender.
        Core.startNewSession(false);
        
        // start the event checker loop
        Core.startTimerLoop();

        if (!isPremium()) {
            // Make sure any stale sessions that have accumulated already are taken care of
            SessionWatchdog.getInstance().watch();
        }
        
        return 2;
    }
    
    /**
     * Called when an event timer is to be stopped.
     */ 
    public static void stopTimerLoop()
    {
        stopTimerLoop(mtTimer);
    }
    
    public static void stopTimerLoop(Timer targetTimer)
    {
        if (Global.DEBUG) Utility.zlogD(TAG, "TimerLoop stopping");
        if (targetTimer != null) {
            targetTimer.cancel();
            targetTimer.purge();
        }
        
        // mtTimer is cleared even when another timer was passed in, so startTimerLoop can always
        // create a new one afterwards.
        mtTimer = null;
        
        // Clear out the callout table to ensure that no stale actions
        // are still present
        mCalloutTable.purge();
    }
    
    /**
     * Handles sending crash report in background.
     */
    public static class PostCrashReportThread extends Thread {
        public String zipFileName;
        public Map<String, String> parms;
        /**
         * Stays 500 until postCrashData returns, so a caller that stops waiting early sees a
         * failure.
         */
        public int respCode = HttpConstants.HTTP_RC_500;     // default to failure
        
        private PostCrashReportThread(String zipFileName, Map<String, String> parms) {
            setName("POST CrashReport");
            this.zipFileName = zipFileName;
            this.parms = parms;
        }
        
        private int getRespCode() {
            return respCode;
        }
        
        @Override
        public void run() {
            respCode = postCrashData(zipFileName, parms);
        }
    }
}
