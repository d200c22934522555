/*
 * Ends a session once the app has been idle longer than sessionIdleTimeout, using one shared Timer
 * as the singleton. watch() schedules a Task that runs at once and then every watchdogInterval ms.
 * updateSessionActivity() refreshes lastActivityTime, which each tick compares against the clock.
 * On timeout the Task ends the current sessionId, starts a new session through Core and zeroes
 * lastActivityTime. endSession records ids in completedSessions, so an end event is saved and
 * flushed only while that id is not already recorded. rest() cancels the timer and clears the
 * singleton, so the next watch() must go through getInstance().
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class SessionWatchdog extends Timer 
{
	public class Task extends TimerTask 
	{
		private Task() {}

		@Override
		public void run() 
		{
			if (lastActivityTime.get() > 0)
			{
				if (Global.DEBUG) Utility.zlogD(TAG, String.format("App has been idle for %s ms", System.currentTimeMillis() - lastActivityTime.get()));
				if (System.currentTimeMillis() - lastActivityTime.get() > sessionIdleTimeout) 
				{
					if (Global.DEBUG) Utility.zlogD(TAG, "Previous session timed out due to inactivity.");
					// Duration runs up to the last activity, not to now, so idle time is left out:
					// start 1000 and last activity 61000 give 60000 ms.
					long sessionDuration = lastActivityTime.get() - Session.currentSession().getStartTime();
					Utility.zlogD(TAG, String.format("Previous session duration: %s ms", sessionDuration));
					endSession(sessionId, sessionDuration);
					Core.startNewSession(true);
					// Zero means no activity since the timeout; later ticks take the else-if
					// branch until updateSessionActivity() sets a real time.
					lastActivityTime.set(0);
				}
				else
				{
					/*
						Session has not timed out.
					*/
				}
			}
			else if (lastActivityTime.get() == 0 && taskRunning.get())
			{
				// Runs on every tick while lastActivityTime stays zero, not just once.
				Session.startNewSession();
			}
		}
	}

	public static class CompletedSessions extends HashSet<Long>
	{
		public static final long serialVersionUID = 1L;

		private CompletedSessions() {}

		@Override
		public boolean add(Long e) 
		{
			// Works on the static completedSessions. Because the test is > 5, eviction starts only
			// at 6 entries, so the set holds at most 6 ids and drops the smallest first.
			if (completedSessions.size() > COMPLETED_SESSION_HASH_MAX)
				completedSessions.remove(Collections.min(completedSessions));
			return super.add(e);
		}
	}

	public static final int COMPLETED_SESSION_HASH_MAX = 5;
	public static final long ONE_MINUTE = 60000L;
	public static final String TAG = Global.LOG_PREFIX + SessionWatchdog.class;
	public static SessionWatchdog theInstance = new SessionWatchdog();
	/**
	 * Milliseconds between timeout checks.
	 */
	public static long watchdogInterval = 30000L;	// check every 30 seconds for a timed out session 
	public static long sessionIdleTimeout =  5 * ONE_MINUTE; // 5 minutes
	public static CompletedSessions completedSessions = new CompletedSessions(); // used to not send end session request more than once
	public long sessionId = 1;
	/**
	 * Starts at construction time, so idle time is counted from when the watchdog is created.
	 */
	public AtomicLong lastActivityTime = new AtomicLong(System.currentTimeMillis());
	public AtomicBoolean taskRunning = new AtomicBoolean(false);
	
	public static SessionWatchdog getInstance() 
	{
		if (theInstance == null)
			theInstance = new SessionWatchdog();
		return theInstance;
	}

	public void addCompletedSession(Long sessionId)  { completedSessions.add(sessionId); }

	public void endSession(Long sessionId, long endTime) 
	{
		if (!isCompletedSession(sessionId)) 
		{ 
			addCompletedSession(sessionId);
			Core.saveSegment(GomezSessionSegment.createEndSessionEvent(endTime));
			ElnetecUEM.flushEvents();
		} 
	}
	
	public void endThisSession() { endSession(sessionId, Session.currentSession().getRunningTime()); }
	public boolean isCompletedSession(Long sessionId) { return completedSessions.contains(sessionId); }

	public void rest()
	{
		if (Global.DEBUG) Utility.zlogD(TAG, "Telling session watchdog to rest.");
		// A cancelled Timer can't schedule again, so the instance is dropped and getInstance()
		// builds a new one.
		theInstance.cancel();
		theInstance.purge();
		theInstance = null;
		taskRunning.set(false);
	}
	
	/**
	 * Writes to the current singleton rather than to this.
	 */
	public void setSessionId(long sessionId) { theInstance.sessionId = sessionId; }
	public void updateSessionActivity() { lastActivityTime.set(System.currentTimeMillis()); }
	public void watch()
	{
		if (!taskRunning.get())
		{
			if (Global.DEBUG) Utility.zlogD(TAG, "Starting session watchdog with an interval of " + watchdogInterval);
			if (Global.DEBUG) Utility.zlogD(TAG, "Session timeout set to " + sessionIdleTimeout);
			Task sessionWatchdog = new Task();
			// A delay of 0 makes the first idle check run at once.
			theInstance.schedule(sessionWatchdog, 0, watchdogInterval);
			taskRunning.set(true);
		}
		else
		{
			if (Global.DEBUG) Utility.zlogD(TAG, "Session watchdog is already running.");
		}
	}
}
