/*
 * Tracks lifecycle-driven actions for each activity, plus one app-start action, using keys built
 * from the activity's class name, hash code and a session counter. enterAction and
 * enterAppStartAction create an LcAction under an auto action whose timer they cancel, and record
 * it in both actionMap (by key) and actionVector (in entry order). leaveAction and
 * leaveAppStartAction remove it from both collections and restart the parent auto action's timer.
 * resetLifecycleData clears both collections and bumps the counter, so keys made before the reset
 * no longer match. All of this tracking state is static and shared.
 */
package com.elnetec.android.app;

import android.app.Activity;
import android.content.Context;

import app.util.text.builder.HtmlTextFormatter;

import com.elnetec.apm.uem.mobile.android.ActionThreadLocal;
import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.AppFgBgStateListener;
import com.elnetec.apm.uem.mobile.android.AutoUemAction;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.LcAction;
import com.elnetec.apm.uem.mobile.android.UemAction;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;
import com.elnetec.apm.uem.mobile.android.data.Session;
import com.elnetec.apm.uem.mobile.android.intf.AppStateListener;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Class to generate action names and hold apps info
 */
public final class LcContext {
	public final static String LOGTAG = HtmlTextFormatter.buildTag(new StringBuilder(), Global.LOG_PREFIX, LcContext.class);
	
	public final static String APPSTART_ACTION = "AppStartAction";
	public final static String LOADING = "Loading ";
	
	/**
	 * Set by the two-argument constructor; getInstance lazily creates a context-less,
	 * lifecycle-off instance only when nothing has been assigned yet.
	 */
	public static LcContext theInstance = null;
	
	/**
	 * getId appends this value to every key, so incrementing it in resetLifecycleData makes every
	 * earlier key miss in actionMap.
	 */
	public static AtomicLong sessionIdentifier = new AtomicLong(0L); // a simple counter for session ID to track session resets
	public static HashMap<String, LcAction> actionMap = new HashMap<String, LcAction>(); // key: activity id, value: current action for the activity
	/**
	 * getCurrentAction treats the last element as the current action, so the order of adds here is
	 * the entry order.
	 */
	public static Vector<LcAction> actionVector = new Vector<LcAction>();	// all currently in-use actions (when entering into an action, it is added and when leaving an action, it is removed)
	public static String applId = null;
	public static String applName = null;
	public static Properties autoInstrRuntimeProps = null;
	
	public LcCallbacks lifecycleCB = null;
	/**
	 * Checked by addEvent, enterAction, enterAppStartAction and updateAppStartAction, but not by
	 * the leave methods, so actions entered before capture was turned off can still be closed.
	 */
	public AtomicBoolean captureMode = new AtomicBoolean(true); // by default, it is true. Capture mode can be alternated to suppress event collection
	/**
	 * AppStateTracker sets this on background and clears it on foreground; isForceClosingActions
	 * reads it.
	 */
	public AtomicBoolean isForceClosing = new AtomicBoolean(false);
	
	/**
	 * With a null context and lifecycle off, init loads no properties unless they are already
	 * cached, and it resolves no name; getInstance assigns theInstance for this constructor.
	 */
	public LcContext() {
		init(null, false);
	}
	
	public LcContext(Context context, boolean enableLifecycle) {
		init(context, enableLifecycle);
		theInstance = this;
	}
	
	private String fetchApplLabel(Context context) {
		Properties props = getRuntimeProperties(context);
		
		if (null == props) {
			return null;
		}
		
		// The value becomes the label that getAppName resolves; it may be a string-resource
		// reference or a literal name.
		return props.getProperty("cpwrUEM_startup.sApplId");
	}
	
	public static LcContext getInstance() {
		if (null == theInstance) {
			theInstance = new LcContext();
		}
		
		return theInstance;
	}
	
	/**
	 * Create gives "Display X", resume or start gives "Redisplay X", and every other state gives
	 * the bare class name. For example, MainActivity on create becomes "Display MainActivity".
	 */
	private String getActionName(Activity activity, LcState state) {
		String actionName;
		
		if (state == LcState.onActivityCreate) {
			actionName = HtmlTextFormatter.newBuilder("Display ").append(activity.getClass().getSimpleName()).toString();
		} else if (state == LcState.onActivityResume || state == LcState.onActivityStart) {
			actionName = HtmlTextFormatter.newBuilder("Redisplay ").append(activity.getClass().getSimpleName()).toString();
		} else {
			actionName = activity.getClass().getSimpleName();
		}
		
		return actionName;
	}
	
	/*
	 * Get the runtime properties, including the application label.
	 * A copy of loaded properties are returned to avoid possible changes from clients.
	 */
	public static Properties getRuntimeProperties(Context context) {
		// A null result is not cached as a miss, so a later call with a context tries loading
		// again.
		if (null == autoInstrRuntimeProps) {
			autoInstrRuntimeProps = LcUtility.loadRuntimeProp(context);
		}
		
		// The cached object becomes the defaults of a new empty Properties. getProperty reads
		// through to it, while setProperty on the result leaves the cache unchanged.
		return null != autoInstrRuntimeProps ? new Properties(autoInstrRuntimeProps) : null;
	}
	
	private void init(Context context, boolean enableLifecycle) {
		AdkSettings.getInstance().setContext(context);
		
		// Called for its side effect of resolving and caching applName; the returned name is
		// discarded.
		getAppName(context, fetchApplLabel(context));		
		AutoUemAction.setAutoInstrProperties(getRuntimeProperties(context));
		
		if (enableLifecycle) {
			lifecycleCB = new LcCallbacks();
			Session.startNewSessionIfNeeded();
			
			// Both listeners are added to LcUtility, which notifies them in this registration
			// order on foreground and background transitions.
			LcUtility.getInstance().registerAppStateListener(new AppStateTracker());
			LcUtility.getInstance().registerAppStateListener(new AppFgBgStateListener());
		} else {
			Utility.zlogW(LOGTAG, "Lifecycle data collection is NOT in effect");
		}
	}
	
	/**
	 * Reuses the existing auto action when there is one; otherwise creates one with the given name
	 * and wait. enterAction passes -1 and enterAppStartAction passes 0.
	 */
	private AutoUemAction getAutoUserAction(String actionName, long waitInMs) {
		AutoUemAction autoUserAction = AutoUemAction.getAutoUemAction();
		
		if (null == autoUserAction) {
			autoUserAction = AutoUemAction.createAutoUemAction(actionName, waitInMs);
		}
		
		return autoUserAction;
	}

	/*
	 * Add an event under the current action for a given activity and lifecycle state
	 */
	public void addEvent(Activity activity, LcState lcState) {
		if (null == activity) {
			return;
		}
		
		if (!getCaptureMode()) {
			return;
		}
		
		String actId = getId(activity);
		LcAction action = actionMap.get(actId);
		
		if (null == action) {
			// Falls back to the most recently entered action, so events from an untracked activity
			// attach to whatever action is current. The cast holds because only LcAction objects
			// are ever added to actionVector.
			action = (LcAction)getCurrentAction();
		}
		
		if (null != action) {
			action.addChildEvent(lcState.toString());
		}
	}

	/*
	 * Enter an action
	 */
	public void enterAction(Activity activity, LcState lcState) {
		if (null == activity) {
			return;
		}
		
		if (!getCaptureMode()) {
			return;
		}
		
		String actId = getId(activity);
		LcAction action = actionMap.get(actId);
		
		// An action is created only when none exists for this key, so repeated enters from the
		// same activity instance in the same session reuse the first one.
		if (null == action) {
			String actionName = HtmlTextFormatter.newBuilder(LOADING).append(activity.getClass().getSimpleName()).toString();
			AutoUemAction autoUserAction = getAutoUserAction(actionName, -1L);			

			if (null != autoUserAction) {
				// The auto action's timer stays off while this lifecycle action is open;
				// leaveAction restarts it through startAutoUserActionTimer.
				autoUserAction.cancelTimer();
			}
			
			action = LcAction.enterAction(getActionName(activity, lcState), autoUserAction);			
			action.setActivityName(activity.getClass().getSimpleName());
			
			// Create marks a form load; start, restart and resume mark a redisplay; other states
			// leave the event type unset.
			switch (lcState) {
				case onActivityCreate:
					action.setLcEventType(LcDataConstants.LC_FORMLOAD_EVENT);
					break;
					
				case onActivityStart: // falling thru
				case onActivityRestart: // falling thru
				case onActivityResume:
					action.setLcEventType(LcDataConstants.LC_FORM_REDISPLAY);
					break;
					
				default:
					break;
			}
			
			// The action must go into both collections, because the leave methods remove it from
			// both and getCurrentAction reads only the vector.
			actionMap.put(actId, action);
			actionVector.add(action);
		}
	}

	/*
	 * Enter app start action
	 */
	public void enterAppStartAction() {
		if (!getCaptureMode()) {
			return;
		}
		
		String applName = getAppName();
		// For an app named Notes, the auto action is named "Loading Notes" and the lifecycle
		// action "AppStart Notes".
		String actionName = HtmlTextFormatter.concat(LOADING, applName);
		AutoUemAction autoUserAction = getAutoUserAction(actionName, 0L);
		
		if (null != autoUserAction) {
			autoUserAction.cancelTimer();
		}
		
		LcAction action = LcAction.enterAction("AppStart " + applName, autoUserAction);
		action.setLcEventType(LcDataConstants.LC_APPSTART_EVENT);
		action.setApplicationName(applName);
		// Stored under the fixed APPSTART_ACTION key so leaveAppStartAction and
		// updateAppStartAction can find it without an activity.
		actionMap.put(APPSTART_ACTION, action);
		actionVector.add(action);		
	}
	
	public void forceCloseActiveActions(String triggerId) {
		if (Global.DEBUG) {
			Utility.zlogD(LOGTAG, String.format("%s ... force closed actions due to %s", Thread.currentThread().getName(), triggerId));
		}
		
		// Closes thread-local and auto actions only; actionMap and actionVector are left as they
		// are, and resetLifecycleData clears them itself afterwards.
		ActionThreadLocal.closeAll();
		AutoUemAction.closeAll();
	}
	
	public LcCallbacks getActivityLcCallbacks() {
		return lifecycleCB;
	}
	
	/*
	 * Get the application id
	 */
	public String getAppId() {
		return applId;
	}
	
	/*
	 * Get the application name
	 */
	public String getAppName() {
		// Without a context, this only returns the cached name, which can be null.
		return getAppName(null, null);
	}

	/*
	 * Resolve and cache the application name from the given label or string resource
	 */
	public String getAppName(Context context, String label) {
		// Resolution runs only while nothing is cached and a context is given. A null or empty
		// label becomes "app_name", and labels starting with "@string" or equal to "app_name" are
		// looked up as string resources in the app's package. Any other label is used literally.
		// If the lookup throws, applId is used, or the ApplicationInfo name when there is no
		// applId.
		if ((null == applName) && (null != context)) {
			String title = label;
			
			if ((null == title) || (title.length() < 1)) {
				title = "app_name";
			}
			
			CharSequence name = title;
			
			if (title.startsWith("@string") || ("app_name".equals(title))) {
				try {
					name = context.getResources().getText(context.getResources().getIdentifier(title, "string", context.getPackageName()));
				} catch (Exception e) {
					Utility.zlogW(LOGTAG, "Failed to determine application name");
					
					if (null != applId) {
						name = applId;
					} else {
						name = context.getApplicationInfo().name;
					}
				}
			}
			
			// A null name is not cached, so the next call with a context retries, and this call
			// returns the placeholder text instead.
			if (null != name) {
				applName = name.toString();
			} else {
				name = "Application name not yet resolved";
			}
			
			return name.toString();
		}
		
		return applName;
	}
	
	public boolean getCaptureMode() {
		return captureMode.get();
	}

	/*
	 * Get the most recently entered action
	 */
	public UemAction getCurrentAction() {
		UemAction action = null;
		
		try {
			// lastElement throws on an empty vector; the catch turns that into a null return.
			action = actionVector.lastElement();
		} catch (Exception e) {
		}
		
		return action;
	}

	/*
	 * Activity class name, hash code and session counter form the key to identify the action that is being used by the activity
	 */
	public String getId(Activity activity) {
		// The parts are concatenated with no separator. For example, MainActivity with hash 12345
		// in session 0 gives "MainActivity123450".
		return new StringBuilder(activity.getClass().getSimpleName()).append(activity.hashCode()).append(sessionIdentifier.get()).toString();
	}
	
	public boolean isForceClosingActions() {
		return isForceClosing.get();
	}
	
	public boolean isLifecycleInEffect() {
		return null != lifecycleCB;
	}

	/*
	 * Leave the action where the calling activity uses
	 */
	public void leaveAction(Activity activity, LcState lcState) {
		if (null == activity) {
			return;
		}
		
		String actId = getId(activity);	
		// Removing first makes a second leave, or a leave after a reset, a no-op.
		LcAction action = actionMap.remove(actId);
		
		if (null != action) {
			action.leaveAction();
			
			startAutoUserActionTimer(action);

			actionVector.remove(action);
		}
	}

	public void leaveAppStartAction() {
		LcAction action = actionMap.remove(APPSTART_ACTION);
		
		if (null != action) {			
			action.leaveAction();
			
			startAutoUserActionTimer(action);
			
			actionVector.remove(action);
		}
	}
	
	/**
	 * The order matters: actions are closed, both collections cleared and the event sequence
	 * reset. The counter is bumped last, so still-open activities get new keys and their next
	 * enterAction creates fresh actions.
	 */
	public synchronized void resetLifecycleData() {
		forceCloseActiveActions("resetLifecycle");
		actionMap.clear();
		actionVector.clear();
		
		Utility.resetEventSeqNum();
		sessionIdentifier.incrementAndGet();
	}
	
	public void setAppId(String appId) {
		applId = appId;
	}
	
	public void setCaptureMode(boolean grab) {
		captureMode.set(grab);
	}

	private void startAutoUserActionTimer(LcAction action) {
		if (null == action) {
			return;
		}
		
		UemAction parentAction = action.getParentAction();
		
		if (null != parentAction) {
			// Only internal auto actions have their timer restarted; the cast relies on this
			// check.
			if (parentAction.isInternalAutoAction()) {
				((AutoUemAction) parentAction).startTimer();
			}
		}
	}

	public void updateAppStartAction() {
		if (!getCaptureMode()) {
			return;
		}
		
		LcAction action = actionMap.get(APPSTART_ACTION);
		
		if (null == action) {
			return;
		}
		
		// When updateStartTime returns true, the current auto action is abandoned instead of being
		// left to run.
		boolean startTimerHere = action.updateStartTime();
		
		if (startTimerHere) {
			AutoUemAction autoAction = AutoUemAction.getAutoUemAction();	
			
			if (null != autoAction) {
				autoAction.abandon();
			}
		}
	}
	
	/**
	 * Created in init when lifecycle collection is enabled: going to background sets the
	 * force-closing flag and closes all active actions, and returning to foreground only clears
	 * the flag.
	 */
	public static class AppStateTracker implements AppStateListener {
		
		private AppStateTracker() {
		}

		@Override
		public void onAppGoesBg() {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, applName + " goes into bg");
			}
			
			LcContext.getInstance().isForceClosing.set(true);
			LcContext.getInstance().forceCloseActiveActions("GoingBg");
		}

		@Override
		public void onAppGoesFg() {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, applName + " returns to fg");
			}
			
			LcContext.getInstance().isForceClosing.set(false);
		}
	}
}
