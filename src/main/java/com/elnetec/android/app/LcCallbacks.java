package com.elnetec.android.app;

import android.app.Activity;
import android.os.Bundle;

import com.elnetec.apm.uem.mobile.android.data.LcDataConstants.LcState;

/*
 * Lifecycle callbacks of an activity: each state is reported to LcUtility and recorded under the
 * activity's lifecycle action, which is entered when the activity is (re)displayed and left once
 * it is shown (post resume) or destroyed.
 */
public final class LcCallbacks {

	private void report(Activity activity, LcState state) {
		LcUtility.getInstance().setActivityStateChange(activity, state);
		LcContext.getInstance().addEvent(activity, state);
	}

	private void enterAndReport(Activity activity, LcState state) {
		LcUtility.getInstance().setActivityStateChange(activity, state);
		LcContext.getInstance().enterAction(activity, state);
		LcContext.getInstance().addEvent(activity, state);
	}

	public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
		enterAndReport(activity, LcState.onActivityCreate);
	}

	public void onActivityPostCreate(Activity activity, Bundle savedInstanceState) {
		LcContext.getInstance().addEvent(activity, LcState.onActivityPostCreate);
	}

	public void onActivityStart(Activity activity) {
		enterAndReport(activity, LcState.onActivityStart);
	}

	public void onActivityRestart(Activity activity) {
		enterAndReport(activity, LcState.onActivityRestart);
	}

	public void onActivityResume(Activity activity) {
		enterAndReport(activity, LcState.onActivityResume);
	}

	public void onActivityPostResume(Activity activity) {
		LcContext.getInstance().addEvent(activity, LcState.onActivityPostResume);
		LcContext.getInstance().leaveAction(activity, LcState.onActivityPostResume);
	}

	public void onActivityPause(Activity activity) {
		report(activity, LcState.onActivityPause);
	}

	public void onActivityStop(Activity activity) {
		report(activity, LcState.onActivityStop);
	}

	public void onActivityDestroy(Activity activity) {
		// the state table entry ended with the stop; only an action still open is left
		LcContext.getInstance().leaveAction(activity, LcState.onActivityDestroy);
	}
}
