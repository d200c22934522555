/*
 * Builds the basic "{o:b...}" record, which carries the app's version data and a few device
 * metrics. The constructor records the agent version and reads the app's version name and code
 * once from the package manager. buildDtMessage then joins those fields with values read from the
 * AndroidMetrics instance held in a static field, and update refreshes that instance's basic
 * metrics.
 */
package com.elnetec.apm.uem.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elnetec.apm.uem.mobile.android.metrics.AndroidMetrics;

public class BasicSegment extends Segment {
	
	public int mobpApplVersionCode;
	public String mobuApplVersionName;
	public String mobtTagVersion;
	public String mobnAgentApiVersion;
	
	public static AndroidMetrics metrics = AndroidMetrics.getInstance();
	
	public BasicSegment() {
		// The agent version is the version and build number joined by a dot.
		mobnAgentApiVersion = Version.getVersion() + "." + Version.getBuildNumber();
		updateVersion();
	}

	@Override
	public StringBuilder buildDtMessage() {
		StringBuilder str = new StringBuilder();
		str.append("{o:b");
		str.append("|vv:2");

		// The premium layout puts the version name in p and the code in u, and adds the rooted
		// flag r. The other layout puts the code in p, the name in u, and sends the tag version in
		// t.
		if (Core.isPremium()) {            
			str.append("|r:" + metrics.deviceRooted);
			str.append("|p:" + filter(mobuApplVersionName));
			str.append("|u:" + mobpApplVersionCode);            
		} else {
			str.append("|t:" + filter(mobtTagVersion));
			str.append("|p:" + mobpApplVersionCode);
			str.append("|u:" + filter(mobuApplVersionName));
		}

		str.append("|c:" + filter(metrics.userLang));
		str.append("|d:" + filter(metrics.timeOffsetGMT));
		str.append("|n:" + mobnAgentApiVersion);
		str.append("|x:" + filter(metrics.deviceCarrier));
		str.append("}");
		return str;
	}

	@Override
	public StringBuilder buildRuxitMessage() {
		return new StringBuilder("");
	}

	public void update() {    
		metrics.updateBasicMetrics();
	}
	
	private void updateVersion() {
		// Reset first so the code stays 0 when the package info is null or the lookup throws.
		mobpApplVersionCode = 0;
		try {
			Context ctx = AdkSettings.getInstance().getContext();			
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);			
			if (packageInfo == null) {
				mobuApplVersionName = null;
			} else {
				mobuApplVersionName = packageInfo.versionName;
				mobpApplVersionCode = packageInfo.versionCode;
			}
			this.mobtTagVersion = com.elnetec.apm.uem.mobile.android.Version.getVersion();	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// On this path the tag version line above is skipped, so mobtTagVersion keeps its
			// earlier value, which is null on first use.
			mobuApplVersionName = "";
		}
	}
}
