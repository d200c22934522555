/*
 * Keeps a static table of each live activity's latest lifecycle state, keyed by LcContext ids, and
 * derives app foreground and background transitions from it. On start, setActivityStateChange
 * records the activity name and notifies listeners of foreground if the app was marked background.
 * On stop it decides whether the app is going to background, notifies listeners, then drops the
 * activity's entry. It also loads the runtime properties asset.
 */
package com.elnetec.android.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import app.util.text.builder.HtmlTextFormatter;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;
import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/*
 * Miscellaneous operations
 */
public final class LcUtility {
	public static final String LOGTAG = HtmlTextFormatter.buildTag(new StringBuilder(), Global.LOG_PREFIX, LcUtility.class);
	
	public static final LcUtility theInstance = new LcUtility();
	public static final Hashtable<String, LcState> activityState = new Hashtable<String, LcState>();
	
	public ArrayList<AppStateListener> appStatelisteners = new ArrayList<AppStateListener>(2);
	
	public String currentActivityName;
	public boolean applInBg = false;
	public boolean tryGetTask = true;
	
	public static LcUtility getInstance() {
		return theInstance;
	}
	
	private boolean isAppGoingBg(Context context, boolean isActionAboutToEnd, boolean isTaskRoot) {
		List<RunningTaskInfo> taskInfo = null;
		
		// After the first exception from getRunningTasks, this path stays disabled for the rest of
		// the process.
		if (tryGetTask) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			
			if (null != am) {
				try {
					taskInfo = am.getRunningTasks(1);
				} catch (Exception e) {
					tryGetTask = false;
				}
			}
		}
		
		if ((null != taskInfo) && !taskInfo.isEmpty()) {
			// The app counts as background when the top activity of the first returned task
			// belongs to another package.
			applInBg = !taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName());
		} else {
			applInBg = isAppGoingBg(isActionAboutToEnd, isTaskRoot);
		}
		
		return applInBg;
	}
	
	/**
	 * A finishing task root with at most one tracked entry means the app is exiting. Otherwise the
	 * app is background only when every tracked entry is onActivityStop. For example, A stopped
	 * and B resumed gives false, and an empty table gives true.
	 */
	private boolean isAppGoingBg(boolean isActionAboutToEnd, boolean isTaskRoot) {		
		if (isActionAboutToEnd && isTaskRoot) {
			/* if it is the only activity in the app, the app is about to exit */
			
			if (activityState.size() <= 1) {
				if (Global.DEBUG) {
					Utility.zlogD(LOGTAG, "App is exiting");
				}

				return true;
			}
		}
		
		Enumeration<LcState> e = activityState.elements();
		
		/* otherwise, it has to check whether other activities are in stopped state */
		
		while (e.hasMoreElements()) {
			LcState state = e.nextElement();
		
			if (!state.equals(LcState.onActivityStop)) {
				return false;
			}
		}
		
		return true;
	}
	
	/*
	 * Load Runtime properties to get the label for the app name
	 */
	public static Properties loadRuntimeProp(Context context) {
		Properties props = null;
		InputStream is = null;
		
		if (null == context) {
			return null;
		}
		
		try {
			is = context.getAssets().open("cpwrUEM-instr-runtime.properties");
			props = new Properties();
			props.load(is);
			
			// An empty file is treated like a missing one, so callers see null either way.
			if (props.isEmpty()) {
				props = null;
			}
		} catch (Exception e) {
			if (Global.DEBUG) {
				Utility.zlogI(LOGTAG, "Runtime property file not found... " + e.toString());
			}
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		return props;
	}
	
	public String getCurrentActivityName() {
		return currentActivityName;
	}

	public void registerAppStateListener(AppStateListener listener) {
		if (null != appStatelisteners) {
			appStatelisteners.add(listener);
		}
	}
	
	/**
	 * Null input is ignored; the key comes from LcContext.getId, so it changes after a lifecycle
	 * reset.
	 */
	public void setActivityStateChange(Activity activity, LcState ls) {
		if ((null == activity) || (null == ls)) {
			return;
		}
		
		String id = LcContext.getInstance().getId(activity);
		activityState.put(id, ls);
		
		switch (ls) {
			case onActivityStart:
				currentActivityName = activity.getClass().getSimpleName();
				
				if (applInBg) {
					for (AppStateListener listener: appStatelisteners) {
						listener.onAppGoesFg();
					}
					
					applInBg = false;
				}
				
				break;
			
			case onActivityStop:
				// The stopping activity was just stored as onActivityStop, so the fallback check
				// counts it as stopped.
				applInBg = isAppGoingBg(activity.getApplicationContext(), activity.isFinishing(), activity.isTaskRoot());
				
				if (applInBg) {
					for (AppStateListener listener: appStatelisteners) {
						listener.onAppGoesBg();
					}
				}
				
				// Removed only after the listeners run, so the background decision still sees this
				// activity's entry.
				activityState.remove(id);				
				break;
				
			default:
				break;
		}
	}
}
