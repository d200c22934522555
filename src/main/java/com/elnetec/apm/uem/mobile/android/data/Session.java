/*
 * Keeps one process-wide current session in a static field, along with each session's start time
 * in milliseconds. Every constructor registers the new instance as current, so startNewSession
 * replaces it, and currentSession() creates one only when none exists. getRunningTime measures
 * wall-clock time since the start.
 */
package com.elnetec.apm.uem.mobile.android.data;

public class Session {
    public Session(){
        this(System.currentTimeMillis());
    }

    public Session(long startTime){
        this.sessionStartTime = startTime;
        // Constructing any Session, even one with an explicit start time, makes it the current
        // session.
        currentSession = this;
    }

    /**
     * get current session, create a new session if current session is null.
     * @return Session
     */
	public static Session currentSession(){
		startNewSessionIfNeeded();
		return currentSession;
	}

	public static void startNewSession(){
		currentSession = new Session();
	}

	public static void startNewSessionIfNeeded(){
		if(currentSession == null)
			startNewSession();
	}
    public long getRunningTime(){
        return (System.currentTimeMillis() - sessionStartTime);
    }

    public long getStartTime(){
        return sessionStartTime;
    }

	public static Session currentSession;
	public long sessionStartTime;
}
