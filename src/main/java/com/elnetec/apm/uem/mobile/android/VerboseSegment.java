/*
 * Builds the verbose segment message from a session's start time and running time, plus device
 * memory and manufacturer from the shared AndroidMetrics.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;

public class VerboseSegment extends Segment
{
	public static AndroidMetrics metrics = AndroidMetrics.getInstance();
	public long notUsedButCantDelete;
	public Session session = null;
	
	public VerboseSegment() 
	{
		super();
		update(Session.currentSession());
	}

	@Override
	public StringBuilder buildDtMessage() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{o:v");
		sb.append("|vv:2");
		sb.append("|b:" + session.getStartTime());
		sb.append("|k:" + metrics.deviceMemorySize);
		sb.append("|x:" + filter(metrics.manufacturer));
		// The f field, holding the session running time, is sent only when Core is not premium.
		if(!Core.isPremium())
			sb.append("|f:" + notUsedButCantDelete);
		sb.append("}");
		return sb;
	}

	@Override
	public StringBuilder buildRuxitMessage() 
	{
		// Contributes nothing to this message format.
		return new StringBuilder();
	}

	public void update(Session newSession)
	{
		// Compares by reference, so only a different Session object refreshes the stored running
		// time, taken at that moment.
		if (session != newSession)
		{
			session = newSession;
			notUsedButCantDelete = session.getRunningTime();
		}
	}
}
