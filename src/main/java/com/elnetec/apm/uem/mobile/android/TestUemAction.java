/*
 * Creates test actions tagged as LC action intervals, and registers each one with its parent, the
 * thread-local action list and Core in a single call.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;

import java.util.Vector;

public class TestUemAction extends UemAction
{
	public TestUemAction(String name, long parentTagId) 
	{
		super(name, parentTagId);
	}

	public static TestUemAction enterAction(String name)
	{
		// The parent defaults to the action currently held by LcContext.
		return enterAction(name, LcContext.getInstance().getCurrentAction());
	}

	public static TestUemAction enterAction(String name, UemAction parentAction) 
	{
		// With no parent the tag id is 0 and no child link is added.
		long parentTagId = (parentAction != null) ? parentAction.getTagId() : 0;
		TestUemAction action = new TestUemAction(name, parentTagId);
		action.setLcEventType(LcDataConstants.LC_ACTION_INTERVAL);
		if (parentAction != null) parentAction.addChildEvent(action);
		ActionThreadLocal.addAction(action);
		Core.addEvent(name, 1, null, parentTagId, action);
		return action;
	}

	@Override
	public Vector<CustomSegment> getChildEventVector() 
	{
		return super.getChildEventVector();
	}
}
