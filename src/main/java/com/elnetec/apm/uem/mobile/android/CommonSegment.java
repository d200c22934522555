/*
 * Builds the common "{o:c...}" record, which describes the app, visitor, session, location and the
 * device state. Identity fields are set in the constructor, the session id and GPS location come
 * later through setters, and most values are read from the AndroidMetrics instance held in a
 * static field. update refreshes those metrics no more than once every OCUPDT_STALE milliseconds
 * unless it is forced. buildDtMessage assembles the record while holding a lock on the current
 * connectionType object.
 */
package com.elnetec.apm.uem.mobile.android;

import android.location.Location;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;
import com.elnetec.apm.uem.mobile.android.util.Utility;

public class CommonSegment extends Segment {
	
	public String mocbApplId;
	public Long mocdSessionId;
	public String mockDeviceLocation;
	public String mochApplName;
	public String moctAgentApiVersion;
	public Long moccVisitorId;
	public final long OCUPDT_STALE = 5000;
	/**
	 * Time in epoch milliseconds of the last metrics refresh; 0 means no refresh has happened yet.
	 */
	public Long mtsOcUpdt = 0L;

	public static AndroidMetrics metrics = AndroidMetrics.getInstance();
	public static AdkSettings adk = AdkSettings.getInstance();
	
	public final static String TAG = Global.LOG_PREFIX + CommonSegment.class.getSimpleName();

	/**
	 * The session id is not set here, so until setSessionId is called the record carries "d:null".
	 */
	public CommonSegment(long visitorId) {
		mockDeviceLocation = "";
		mocbApplId = "";
		mtsOcUpdt = 0L;
		moctAgentApiVersion = Version.getVersion() + "." + Version.getBuildNumber();

		moccVisitorId = visitorId;                

		mocbApplId = AdkSettings.getInstance().applicationId;
		LcContext lc = LcContext.getInstance();
		mochApplName = lc.getAppName(adk.getContext(), null);
	}

	@Override
	public StringBuilder buildDtMessage() {
		StringBuilder str = new StringBuilder();
		// The lock is held on whatever object connectionType refers to when this line runs, and it
		// covers the whole build. A null connectionType throws NullPointerException here.
		synchronized(metrics.connectionType) {
			str.append("{o:c");
			str.append("|vv:2");
			str.append("|b:" + filter(mocbApplId));
			str.append("|c:" + moccVisitorId);
			str.append("|d:" + mocdSessionId);
			str.append("|g:" + filter(metrics.connectionType));
			str.append("|h:" + filter(mochApplName));
			str.append("|i:" + metrics.screenWidth);
			str.append("|j:" + metrics.screenHeight);
			str.append("|k:" + filter(mockDeviceLocation));
			str.append("|n:" + filter(metrics.networkProtocol));
			str.append("|p:" + metrics.networkSignalStrength);        
			str.append("|q:" + metrics.deviceOrientation);
			str.append("|u:" + filter(metrics.operatingSystem));
			str.append("|v:" + filter(metrics.cpuInformation));        
			str.append("|x:" + metrics.batteryStrength);
			str.append("|y:" + metrics.numOfAppsExecuting);
			str.append("|z:" + metrics.deviceMemoryFreePercent);
			str.append("|w2:" + metrics.modelId);
			// A free edition adds the account, sample rate, a fixed s of 1.0, the agent version
			// and the device type. Otherwise s is the literal placeholder "__tsNow__".
			if (adk.isFreeEdition()) {
				str.append("|a:" + filter(adk.getFreeAccountId()));
				str.append("|r:" + adk.getSampleRate());        
				str.append("|s:1.0");
				str.append("|t:" + filter(moctAgentApiVersion));
				str.append("|w:" + filter(metrics.deviceType));
			} else {
				str.append("|s:__tsNow__");
			}
			str.append("}");
		}
		return str;
	}
	@Override
	public StringBuilder buildRuxitMessage() {
		return new StringBuilder("");
	}
	
	public String getApplicationId() {    
		return mocbApplId;
	}
	public Long getSessionId() {    
		return mocdSessionId;
	}
	public Long getVisitorId() {    
		return moccVisitorId;
	}
	public void setGpsLocation(Location location) {
		// A null location clears the stored location to an empty string.
		String loc = "";

		if (location != null) {
			// Each coordinate gets five decimals, with the default locale's decimal mark. For
			// example, latitude 48.2082 and longitude 16.3738 give "48.20820X16.37380".
			loc = String.format("%3.5fX%3.5f", location.getLatitude(), location.getLongitude());
		}

		mockDeviceLocation = loc;         
		if (Global.DEBUG) { // debug only
			Utility.zlogD(TAG, "GPS/Network getLastKnownLocation mockDeviceLocation:" + mockDeviceLocation);
		}
	}

	public void setSessionId (long sessionId) {
		mocdSessionId = sessionId;
	}
	public void update(boolean force) {
		// Unless forced, refreshes at most once per 5000 ms. If the last update was at 10000, a call
		// at 14000 is skipped and one at 15001 refreshes. Since mtsOcUpdt starts at 0, the first
		// call refreshes.
		if (force || System.currentTimeMillis() - mtsOcUpdt > OCUPDT_STALE) {
			// The timestamp is taken before the refresh, so the time the refresh itself takes does
			// not lengthen the 5000 ms window.
			mtsOcUpdt = System.currentTimeMillis();
			metrics.updateCommonMetrics();
		}
	}
}
