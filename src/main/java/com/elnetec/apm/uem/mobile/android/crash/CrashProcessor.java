/*
 * Derives a reason string, a crash method and a line number from a Throwable, and formats stack
 * trace text with STACKTRACE_ENCODE_DELIMITER between lines. Construction rejects a null throwable
 * and runs process, which stores throwable.toString() as the reason and calls parseCodeLine to
 * pick a frame. That frame is the first one whose class starts with packagePrefix, or the top
 * frame when there is no prefix or no match. Stack analysis uses the direct cause when one exists,
 * otherwise the throwable itself. toString joins the exception class name with a short trace of
 * DEF_STACKTRACE_LINES frames.
 */
package com.elnetec.apm.uem.mobile.android.crash;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.data.LcDataConstants;
import com.elnetec.apm.uem.mobile.android.util.Utility;

public class CrashProcessor {
	public String reason = null;
	public Throwable throwable = null;
	/**
	 * method stays null and lineNum stays -1 when the stack is empty, so getSourceLine then
	 * returns "null:-1".
	 */
	public String method = null;
	public int lineNum = -1;
	public String packagePrefix = null;

	public static final String LOGTAG = Global.LOG_PREFIX
			+ CrashProcessor.class;

	public CrashProcessor(Thread thread, Throwable throwable) {
		init(thread, throwable, null);
	}

	public CrashProcessor(Throwable throwable, String packagePrefix) {
		init(null, throwable, packagePrefix);
	}

	/**
	 * Starts with getReason, then adds at most maxLines frames of the cause, each prefixed "at ".
	 * For example, 10 requested lines on a 4-frame stack give 4 frames.
	 */
	private StringBuilder getShortStackTrace(int maxLines) {
		StringBuilder text = new StringBuilder(getReason()
				+ LcDataConstants.STACKTRACE_ENCODE_DELIMITER);
		Throwable theCause = getTheCause();
		StackTraceElement stack[] = theCause.getStackTrace();
		if (maxLines > stack.length) {
			maxLines = stack.length;
		}
		for (int i = 0; i < maxLines; i++) {
			text.append("at ").append(stack[i]).append(LcDataConstants.STACKTRACE_ENCODE_DELIMITER);
		}
		return text;
	}

	/**
	 * Looks only one level down the cause chain.
	 */
	private Throwable getTheCause() {
		Throwable theCause = throwable.getCause();
		if (theCause == null) {
			theCause = throwable;
		}
		return theCause;
	}

	private void init(Thread thread, Throwable throwable, String packagePrefix) {
		if (throwable == null) {
			throw new IllegalArgumentException("Expect a non null throwable!");
		}
		this.throwable = throwable;
		this.packagePrefix = packagePrefix;

		process(thread);
	}

	private void parseCodeLine(String packagePrefix) {
		Throwable theCause = getTheCause();
		StackTraceElement stack[] = theCause.getStackTrace();
		if (stack == null || stack.length < 1) {
			return;
		}

		try {
			StackTraceElement crashAt;
			// first step parse stack trace for uemPackage
			for (int i = 0; i < stack.length; i++) {
				crashAt = stack[i];
				if (packagePrefix == null
						|| crashAt.getClassName().startsWith(packagePrefix)) {
					setSourceLineInfo(crashAt);
					break;
				}
			}

			// lineNum is also negative when the matched frame reports no line number, so the top
			// frame then replaces that match.
			if (packagePrefix != null && lineNum < 0) {
				crashAt = stack[0];
				setSourceLineInfo(crashAt);
			}
		} catch (Exception ex) {
			// On failure the previously stored method and lineNum are kept.
			Utility.zlogW(LOGTAG, "Failed to determined the crash method ... "
					+ ex);
		}
	}

	private void process(Thread thread) {
		// Processing exception
		String threadInfo = (thread == null) ? "" : " (in thread "
				+ thread.getName() + ") ...";

		if (Global.DEBUG) {
			Utility.zlogE(LOGTAG,
					String.format("Processing exception %s", threadInfo),
					throwable);
		}
		reason = throwable.toString();

		// parse stack trace and find source line number
		parseCodeLine(packagePrefix);
	}

	private void setSourceLineInfo(StackTraceElement crashAt) {
		lineNum = crashAt.getLineNumber();
		method = crashAt.getClassName() + "." + crashAt.getMethodName();
	}

	public String getExClassName() {
		return throwable.getClass().getName();
	}

	public String getReason() {
		return reason + " near/at " + getSourceLine();
	}

	public String getSourceLine() {
		return getSourceLine(packagePrefix);
	}

	/**
	 * A non-null prefix re-parses the stack and overwrites method and lineNum for all later calls.
	 * A null prefix returns the stored values.
	 */
	public String getSourceLine(String packagePrefix) {
		if (packagePrefix != null) {
			parseCodeLine(packagePrefix);
		}
		return method + ":" + lineNum;
	}

	/**
	 * With maxLines of 0 or less, the full trace is built from the cause downward: a "Caused by:"
	 * line plus every frame for each link of getCause. The top-level throwable's own frames are
	 * not included when it has a cause.
	 */
	public StringBuilder getStackTrace(int maxLines) {
		if (maxLines > 0) { // only send short stack trace
			return getShortStackTrace(maxLines);
		}

		StringBuilder text = new StringBuilder(getReason()
				+ LcDataConstants.STACKTRACE_ENCODE_DELIMITER);
		Throwable crashOn = getTheCause();
		while (crashOn != null) {
			text.append("Caused by: ").append(crashOn.toString())
			.append(LcDataConstants.STACKTRACE_ENCODE_DELIMITER);
			StackTraceElement stack[] = crashOn.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				text.append("  at ").append(stack[i])
				.append(LcDataConstants.STACKTRACE_ENCODE_DELIMITER);
			}
			crashOn = crashOn.getCause();
		}
		return text;
	}

	@Override
	public String toString() {
		return getExClassName() + LcDataConstants.STACKTRACE_ENCODE_DELIMITER
				+ getStackTrace(LcDataConstants.DEF_STACKTRACE_LINES).toString();
	}
}
