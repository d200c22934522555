/*
 * Base list activity whose lifecycle overrides forward each event to LcContext's callbacks before
 * calling the platform superclass, so each recorded event comes before the framework's own
 * handling. Forwarding happens only when lifecycle collection is in effect, which also guards
 * against null callbacks. Subclasses that override these methods must call super for their events
 * to be recorded.
 */
package com.elnetec.android.app;

import android.os.Bundle;

/*
 * Customized ListActivity to capture Lifecycle events
 */
public abstract class ListActivity extends android.app.ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getInstance creates a lifecycle-off instance when none exists, so nothing is forwarded
		// unless LcContext was constructed with lifecycle enabled first.
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityCreate(this, savedInstanceState);
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityDestroy(this);
		}
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityPause(this);
		}
		
		super.onPause();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityPostCreate(this, savedInstanceState);
		}

		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public void onPostResume() {
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityPostResume(this);
		}
		
		super.onPostResume();
	}

	@Override
	public void onRestart() {
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityRestart(this);
		}
		
		super.onRestart();
	}
	
	@Override
	public void onResume() {
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityResume(this);
		}
		
		super.onResume();
	}
	
	@Override
	public void onStart() {
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityStart(this);
		}
		
		super.onStart();
	}

	@Override
	public void onStop() {
		if (LcContext.getInstance().isLifecycleInEffect()) {
			LcContext.getInstance().getActivityLcCallbacks().onActivityStop(this);
		}
		
		super.onStop();
	}

}
