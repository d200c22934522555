/*
 * Parses a configuration response string into an AdkConfigSettings. getConfigTokens recognises two
 * formats by prefix: comma-separated values inside the first pair of parentheses, or
 * semicolon-separated values after the prefix. Any other prefix, or fewer than six tokens, yields
 * null. The parser then maps the first six tokens by position to the version, active flag, event
 * timeout and three collection levels, using ranged Utility.parseInt calls.
 */
package com.elnetec.apm.uem.mobile.android.data;

import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

/**
 * 
 * Server responses
 *
 */
public class ServerResponseProcessor {
	public static final String LOGTAG = Global.LOG_PREFIX + ServerResponseProcessor.class;

	/**
	 * A null field means the value was absent or rejected. serverId, postSizeLimit and
	 * visitTimeout are not filled by the parser here.
	 */
	public static class AdkConfigSettings {
		public Boolean uemActive = Boolean.FALSE;

		public Integer versionNum = null;

		public Integer sendEventTimeout = null;

		public Integer collectLcData = null;

		public Integer sendCrashData = null;

		public Integer sendErrorData = null;

		public Integer serverId = null;

		public Integer postSizeLimit = null;

		public Integer visitTimeout = null;
	}

	public static String[] getConfigTokens(String response) {
		String[] tokens = null;
		String configPart = null;
		String delimiter = null;
		try {
			if (response.startsWith("dynaTrace.c4")) {
				int startPoint, endPoint;
				startPoint = response.indexOf('(') + 1;
				// indexOf returns -1 when '(' is missing, which makes startPoint 0, so this check
				// means a '(' was found. For example, text "(3,1,120,1,1,1)" yields six tokens.
				if (startPoint >= 1) {
					endPoint = response.indexOf(')', startPoint);
					if (endPoint > startPoint) {
						configPart = response.substring(startPoint, endPoint);
						delimiter = ",";
					}
				}
			} else if (response.startsWith("ruxit.")) {
				configPart = response
						.substring("ruxit.".length());
				delimiter = ";";
			}

			if (configPart != null) {
				tokens = configPart.split(delimiter);
			}
		} catch (Exception e) {
			// Any exception, such as a null response failing startsWith, is treated as an invalid
			// response.
			tokens = null;
		}

		if (tokens == null || tokens.length < 6) {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, "Invalid response: " + response);
			}
			return null;
		}

		return tokens;

	}

	public static AdkConfigSettings parseDynatraceResponse(String response) {
		String[] tokens;
		tokens = getConfigTokens(response);
		if (tokens == null) {
			return null;
		}

		AdkConfigSettings config = new AdkConfigSettings();

		Integer value = Utility.parseInt("uemActive", tokens[1],
				0, 1);
		if (value != null) {
			config.uemActive = (value == 1);
		}

		// This check runs after the active flag is parsed, so an unusable version forces uemActive
		// to false whatever token 1 said.
		value = Utility.parseInt("versionNum", tokens[0], 1, 5);
		if (value != null) {
			config.versionNum = value;
		} else {
			config.uemActive = Boolean.FALSE;
		}

		config.sendEventTimeout = Utility.parseInt("sendEventTimeout",
				tokens[2], 60, 540);

		config.collectLcData = Utility.parseInt("collectLcData", tokens[3],
				0, 2);

		config.sendCrashData = Utility.parseInt("sendCrashData", tokens[4],
				0, 2);

		config.sendErrorData = Utility.parseInt("sendErrorData", tokens[5],
				0, 2);
		return config;

	}

}
