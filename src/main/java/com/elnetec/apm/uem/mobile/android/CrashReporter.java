/*
 * Turns an uncaught throwable into a crash report. notifyCrash marks that a crash happened and,
 * unless UEM capture status is 1 or -1, calls reportCrash, which is synchronized so concurrent
 * crashes are handled one at a time. reportCrash describes the crash as a CrashInstance and checks
 * it against crash files in the cache directory to decide whether it is new. A new crash is sent
 * with a zipped stack trace when Core allows crash data; when the send returns 200 the instance is
 * stored in the cache to suppress repeats for a week. In every other case a crash segment is saved
 * for later. Finally it force-closes active actions, ends the session for non-premium use, and
 * flushes and shuts down.
 */
package com.elnetec.apm.uem.mobile.android;

import com.elnetec.android.app.LcContext;
import com.elnetec.apm.uem.mobile.android.crash.CrashListener;
import com.elnetec.apm.uem.mobile.android.crash.CrashProcessor;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Consumes an uncaught Throwable and reports it as a crash segment
 */
public class CrashReporter implements CrashListener {

	public static final String LOGTAG = Global.LOG_PREFIX + CrashReporter.class;

	/**
	 * Set on every notification, including ones skipped because of the UEM state; the shown code
	 * never resets it.
	 */
	public static boolean hasCrashed = false;
	/**
	 * Passed to CrashProcessor to pick the reported source line; stays null until setPackageFilter
	 * is called.
	 */
	public String packageFilter;

	/**
	 * Crash description stored as string properties and saved in the cache directory as
	 * FILE_NAME_PATTERN followed by the timestamp.
	 */
	public class CrashInstance extends Properties {

		public static final String TIMESTAMP = "timestamp";
		public static final String EVENT_TIME = "eventTime";
		public static final String SOURCE_LINE = "sourceLine";
		public static final String REASON = "reason";
		public static final String SESSION_ID = "sessionID";
		public static final String FILE_NAME_PATTERN = "crashInstance.";
		public static final long serialVersionUID = 1L;

		public CrashInstance() {
		}

		public CrashInstance(String reason, String sourceLine, long timestamp, long sessionId) {
			// Properties rejects null values, so reason and source line must be non-null here.
			setProperty(REASON, reason);
			setProperty(SOURCE_LINE, sourceLine);
			setProperty(TIMESTAMP, String.valueOf(timestamp));
			setProperty(SESSION_ID, String.valueOf(sessionId));
		}

		/**
		 * Gives 0 when the timestamp is missing or unparseable.
		 */
		private long getTimestamp() {
			return parseLongProperty(TIMESTAMP);
		}

		private boolean isExpired(long now, long then) {
			// Uses the absolute difference, so argument order does not matter; exactly one week
			// (604800000 ms) already counts as expired, and 8 days (691200000 ms) does too.
			long delta = now - then;
			delta = (delta >= 0) ? delta : -delta;
			// one week in milliseconds
			return (delta >= 604800000L);
		}

		private long parseLongProperty(String name) {
			long val = 0;
			try{
				// A missing property gives null, which makes parseLong throw; the catch leaves 0.
				val = Long.parseLong(getProperty(name));
			}
			catch(Exception e){}
			return val;
		}

		private CrashInstance readCrashInstance(File instance) {
			// Loads into a fresh instance; any read or parse failure gives null, and isNewCrash
			// skips such files.
			try (FileInputStream in = new FileInputStream(instance)) {
				CrashInstance ci = new CrashInstance();
				ci.load(in);
				return ci;
			} 
			catch(Exception e) {
				return null;
			}
		}

		private boolean storeCrashInstance() {
			boolean status = false;
			File cacheDir = Core.getCacheLocation();
			// The file name carries the timestamp, so two crashes with the same timestamp write
			// the same file; a null cache directory throws inside the try and yields false.
			try (FileOutputStream out = new FileOutputStream(cacheDir.getAbsolutePath() + File.separator + FILE_NAME_PATTERN + getProperty(TIMESTAMP))) {
				store(out, null);
				status = true;
			} catch (Exception e) {
				Utility.zlogD(LOGTAG, "Failed to save crash file", e);
			}
			return status;
		}

		/**
		 * @param obj CrashInstance to compare with
		 * @return True if instances are similar and within 1 week of each other, otherwise false. 
		 */

		public boolean equals(CrashInstance obj) {
			// Overloads rather than overrides Object.equals: it needs a matching reason and source
			// line, and timestamps less than a week apart.
			boolean status = equalsIgnoreTime(obj);
			if (status) {
				long now = getTimestamp();
				long then = obj.getTimestamp();
				status = !isExpired(now, then);
			}
			return status;
		}

		public boolean equalsIgnoreTime(CrashInstance obj) {

			if (obj == null)
				return false;

			// A property missing on this side is not compared, so an instance with neither reason
			// nor source line matches any non-null instance.
			boolean status = true;
			
			String stackTag = getProperty(REASON);
			if (stackTag != null){
				status = (stackTag.equals(obj.getProperty(REASON)));
			}
			
			stackTag = getProperty(SOURCE_LINE);
			if (stackTag != null && status){
				status = (stackTag.equals(obj.getProperty(SOURCE_LINE)));
			}
			return status;
		}

		public boolean isNewCrash() {
			// look for an exception file
			File cacheDir = Core.getCacheLocation();
			FileFilter crashFilter = new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().startsWith(FILE_NAME_PATTERN);
				}
			};

			// Scans files in name order as returned by listFiles; the first file whose reason and
			// source line match decides the result.
			boolean status = true;

			File[] crashes = cacheDir.listFiles(crashFilter);

			if (crashes == null || crashes.length < 1)
				return status;

			for (File crashInstance : crashes) {
				if (Global.DEBUG)
					Utility.zlogD(LOGTAG, "checking " + crashInstance.getAbsolutePath());

				// read the exception instance
				CrashInstance otherCrash = readCrashInstance(crashInstance);

				// compare with this instance
				if (otherCrash == null || !equalsIgnoreTime(otherCrash)) {
					continue;
				}

				long now = getTimestamp();
				long then = otherCrash.getTimestamp();

				// Copying the stored timestamp, session id and event time makes the report of a
				// repeat keep the first occurrence's values.
				if (!isExpired(now, then)){
					// found a matching crash in the directory within 1 week
					setProperty(TIMESTAMP, otherCrash.getProperty(TIMESTAMP));
					setProperty(SESSION_ID, otherCrash.getProperty(SESSION_ID));
					setProperty(EVENT_TIME, otherCrash.getProperty(EVENT_TIME));
					return false;
				}

				// The exception has expired, let's delete it
				boolean wasDeleted = crashInstance.delete();
				if (!wasDeleted && Global.DEBUG)
					Utility.zlogD(LOGTAG, "Failed to delete " + crashInstance.getAbsolutePath());
				return status;
			}
			return status;
		}


	}//end class CrashInstance

	private CrashSegment getCrashEvent(String errName, StringBuilder errStack, CrashInstance instance) {
		// Always create a CrashSegment.
		// Attach it to the current action (or the automatic action) unless that action is finalized.

		long callID = 0L;
		// Falls back to the automatic action; a finalized action is dropped, leaving the segment
		// unattached with call id 0.
		UemAction action = LcContext.getInstance().getCurrentAction();
		if (action == null) {
			action = AutoUemAction.getAutoUemAction();
		}
		if (action != null) {
			if (action.isFinalized()) {
				action = null;
			} else {
				callID = action.getTagId();
			}
		}

		CrashSegment crashEvent = getCrashSegment(errName, errStack, instance, callID);
		if (action != null) {
			action.addChildEvent(crashEvent);
		}
		return crashEvent;
	}

	private CrashSegment getCrashSegment(String errName, StringBuilder errStack, CrashInstance instance, long callID) {
		CrashSegment crashEvent = new CrashSegment(errName, errStack.toString(), callID);

		String eventTime = instance.getProperty(CrashInstance.EVENT_TIME);
		// Event time defaults to the timestamp and is written back, so a later storeCrashInstance
		// saves it and isNewCrash can copy it for repeats.
		if (eventTime == null) {
			eventTime =	instance.getProperty(CrashInstance.TIMESTAMP);
			instance.setProperty(CrashInstance.EVENT_TIME, eventTime);
		}

		crashEvent.setCrashEventTime(eventTime);
		crashEvent.setCrashSessionID(instance.getProperty(CrashInstance.SESSION_ID));
		crashEvent.setExtraData(Core.getOcvbString());
		return crashEvent;
	}

	/**
	 * Retrieves whether or not a crash has been notified to this reporter.
	 * 
	 * @return True if a crash was notified, otherwise false.
	 */
	public static boolean hasCrashed() {
		return hasCrashed;
	}


	private synchronized void reportCrash(Thread thread, Throwable e, long now) {

		CrashProcessor cp = new CrashProcessor(thread, e);
		
		CrashInstance instance = new CrashInstance(cp.getReason(), cp.getSourceLine(packageFilter), now, Core.getSessionId());
		boolean isNewCrash = instance.isNewCrash();

		if (Global.DEBUG){
			Utility.zlogD(LOGTAG, "isNewCrash = " + isNewCrash);
			Utility.zlogD(LOGTAG, "Reason = " + cp.getReason());
			Utility.zlogD(LOGTAG, "Default source line = " + cp.getSourceLine());
			Utility.zlogD(LOGTAG, "Source line for package = " + cp.getSourceLine(packageFilter));
		}

		// Only a crash not seen in the last week, with crash data allowed by Core, is sent right
		// away.
		boolean sendCrash = (isNewCrash && (Core.shouldSendCrashData()));

		int errSize = LcDataConstants.DEF_STACKTRACE_LINES;
		if (sendCrash) errSize = 0;	          
		StringBuilder errStack = cp.getStackTrace(errSize);

		// Send the crash data or save the crash segment
		String zipFilename = null;
		if (sendCrash) {
			zipFilename = zipCrashData(errStack);
			// The full stack goes in the zip file, so the segment sent with it carries only the
			// reason text.
			errStack = new StringBuilder(cp.getReason());
		}

		CrashSegment crashEvent = getCrashEvent(cp.getExClassName(), errStack, instance);

		if (sendCrash) {
			int status = sendCrashData(zipFilename, crashEvent);
			// Storing only after status 200 means a failed send does not suppress the same crash
			// next time.
			if (200 == status) {
				instance.storeCrashInstance();
			}
			else{
				// Rebuilds the segment with the default stack length under the same parent tag id
				// and saves it instead.
				errStack = cp.getStackTrace(LcDataConstants.DEF_STACKTRACE_LINES);
				crashEvent = getCrashSegment(cp.getExClassName(), errStack, instance, crashEvent.getParentTagId());
				Core.saveSegment(crashEvent);
			}  
		} 
		else {
			Core.saveSegment(crashEvent);
		}

		// Exception breaks the flow.  Make sure to close the action.
		LcContext.getInstance().forceCloseActiveActions("unhandled exception");

		// End the session for non-premium customers
		if (!Core.isPremium()) {
			SessionWatchdog.getInstance().endThisSession();
		}

		Core.flushDataAndShutdown();	          
	}

	private int sendCrashData(String zipFilename, CustomSegment crashEvent) {

		// Send the crash event data along with the zipped stack trace
		Map<String, String> params = new HashMap<String, String>();

		// The flag chooses the event data format; the segment's extra data travels beside it under
		// "ocvb".
		final boolean toRuxit = AdkSettings.getInstance().isRuxit;
		String data = crashEvent.createEventData(toRuxit);
		params.put("oa", data);
		params.put("ocvb", crashEvent.getExtraData());

		return Core.sendCrashData(zipFilename, params);
	}

	private String zipCrashData(StringBuilder errStack) {

		if (errStack == null)
			return null;

		// Stack lines are joined by an encoded delimiter; newlines restore one frame per line in
		// crash.log.
		String stackTrace = errStack.toString().replaceAll(LcDataConstants.STACKTRACE_ENCODE_DELIMITER, "\n");

		// Package the crash stack trace in a zip file
		ZipOutputStream outStream = null;
		FileOutputStream fileStream = null;

		File cacheDir = Core.getCacheLocation();
		// With no cache directory the zip path becomes just the separator plus "crash.zip".
		String path = (cacheDir != null)? cacheDir.getAbsolutePath() : "";
		path = path + File.separator + "crash.zip";

		String zipFilename = null;
		try {
			outStream = new ZipOutputStream(fileStream = new FileOutputStream(path));
			outStream.putNextEntry(new ZipEntry("crash.log"));
			// Converts with the platform default charset.
			byte[] data = stackTrace.getBytes();
			outStream.write(data, 0, data.length);
			outStream.closeEntry();
			outStream.close();
			zipFilename = path;
			if (Global.DEBUG) 
				Utility.zlogD(LOGTAG, String.format("Zipped %s bytes to %s", stackTrace.length(), path));
		} catch (IOException e) {
			Utility.zlogD(LOGTAG, "Failed to create stacktrace zip file ", e);
			// Closes only the raw file stream, and the method returns null, which then goes to
			// Core.sendCrashData as the zip file name.
			try { if (fileStream != null) fileStream.close(); } catch (IOException ignored) { }
		}

		return zipFilename;
	}



	@Override
	public void notifyCrash(Thread thread, Throwable exception, long timestamp) {

		hasCrashed = true;

		// Skip reporting while UEM capture is in state 1 or -1
		int status = ElnetecUEM.uemCaptureStatus();
		// Returns before any report is built; hasCrashed is already true by then.
		if (status == 1 || status == -1) {
			if (Global.DEBUG)
				Utility.zlogI(LOGTAG, "Not reporting uncaught exception due to UEM state=" + status);
			return;
		}

		reportCrash(thread, exception, timestamp);
	}

	/**
	 * Sets a package filter for the processor when handling crashes.
	 *
	 * @param packageFilter - Package filter to use when processing crash data.
	 */
	public void setPackageFilter(String packageFilter) {
		// Affects only crashes reported after this call.
		this.packageFilter = packageFilter;
		if (Global.DEBUG)
			Utility.zlogI(LOGTAG, "Set package filter to " + packageFilter);
	}
}
