/*
 * Holds the class of the request executor that does the actual HTTP work and forwards each send
 * call to a fresh instance of it, created by reflection. The shared instance built in the static
 * initializer calls init(false), which selects the dt executor, while init(true) switches that
 * instance to the rx executor for all later calls. Every send method catches and logs any
 * exception, so sendCrashFile reports failure only as -1, and sendBeacon and sendData return
 * nothing either way.
 */
package com.elnetec.apm.uem.mobile.android.comm;

import android.os.Handler;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.Map;

/*
 * Manages a comm channel and messaging needed for server connectivity
 */
public class CommHandler {

	public Class<ICommHandlerActions> httpActionClass;	
	public static final String LOGTAG = "CommHandler";
	public static final String NEW_OBJ_ERROR = "Failed to create a CommHandler required object";
	
	/*
	 * Static instance response for creating a singleton
	 */
	public static final CommHandler theInstance;
	static {
		theInstance = new CommHandler();
	}

	public CommHandler() {
		init(false);
	}
	
	public static CommHandler getInstance() {
		return theInstance;
	}
	
	public boolean init(boolean useRx) {
		boolean success = false;
		
		try {
			// The cast is unchecked, so a class that does not implement ICommHandlerActions shows
			// up only at the first send call. If loading fails, the previous class is kept, and
			// after a failed constructor call that class is null.
			httpActionClass = useRx ? (Class<ICommHandlerActions>)Class.forName("com.elnetec.apm.uem.mobile.android.comm.rx.RequestExecutor") : 
				(Class<ICommHandlerActions>)Class.forName("com.elnetec.apm.uem.mobile.android.comm.dt.RequestExecutor");
			success = true;
		} catch(Exception e) {
			Utility.zlogE(LOGTAG, "Failed to initialize CommHandler", e);
		}
		
		return success;
	}
	
	public void sendBeacon(Handler mHandler, long requestId, AdkSettings settings) {
		try {
			// newInstance needs a public no-argument constructor, and a new executor is created
			// for every call, so nothing carries over in the executor object from one call to the
			// next.
			httpActionClass.newInstance().sendBeacon(mHandler, requestId, settings);	
		} catch(Exception e) {
			Utility.zlogE(LOGTAG, NEW_OBJ_ERROR, e);
		}
	}
	
	
	public int sendCrashFile(AdkSettings settings, String endServerName, Map<String, String> httpHeaders) {
		// -1 signals that the executor could not be created or threw, which keeps it distinct from
		// any HTTP status.
		int respCode = -1;
		try {
			respCode = httpActionClass.newInstance().sendCrashFile(settings, endServerName, httpHeaders);	
		} catch(Exception e) {
			Utility.zlogE(LOGTAG, NEW_OBJ_ERROR, e);
		}
		
		return respCode;
	}
	
	public void sendData(Handler mHandler, long requestId, AdkSettings settings, Map<String, String> httpHeaders, String payload) {
		try {
			httpActionClass.newInstance().sendData(mHandler, requestId, settings, httpHeaders, payload);	
		} catch(Exception e) {
			Utility.zlogE(LOGTAG, NEW_OBJ_ERROR, e);
		}
	}
	
} //CommHandler
