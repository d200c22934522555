/*
 * Sends monitoring traffic over HTTP through one client built from the HttpConstants settings.
 * sendBeacon issues a GET, sendData posts the "info" argument, and sendCrashFile posts that
 * argument followed by a crash file's bytes. Every URL comes from getUriParms, which adds query
 * parameters to the settings URL. Beacon and data results are wrapped by createMessage and
 * delivered through processMessage to the given handler, while crash uploads return the result of
 * execPostFileRequest instead.
 */
package com.elnetec.apm.uem.mobile.android.comm.rx;

import android.os.Handler;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.comm.AbsCommHandlerActions;
import com.elnetec.apm.uem.mobile.android.comm.AdkHttpClient;
import com.elnetec.apm.uem.mobile.android.comm.HttpConstants;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public class RequestExecutor extends AbsCommHandlerActions {
	/**
	 * Created once in the constructor and used by all three send methods.
	 */
	public AdkHttpClient httpClient;

	public static final String LOGTAG = Global.LOG_PREFIX
			+ RequestExecutor.class;

	public RequestExecutor() {
		httpClient = new AdkHttpClient(HttpConstants.bGHttps,
				HttpConstants.mKeyStore, HttpConstants.bGHttpsAnyCert);
	}

	/**
	 * The payload is the "info" entry as bytes in the platform default charset. It is null when
	 * args or that entry is missing, and callers treat null as nothing to send.
	 */
	private byte[] getData(Map<String, String> args) {
		String info = (args != null) ? args.get("info") : null;
		if (info == null) {
			return null;
		}
		return info.getBytes();
	}

	/**
	 * With config true the query is "?app=..&v=..", otherwise the server id comes first. For
	 * example, serverId 7, applicationId "a" and protocolVersion 3 give "?s=7&app=a&v=3" before
	 * encoding, which is then appended to getmUrl().
	 */
	private String getUriParms(AdkSettings adkSettings, boolean config) {
		String fixedParms = "app=" + adkSettings.applicationId + "&v="
				+ adkSettings.protocolVersion;
		StringBuilder textBuf = new StringBuilder();
		if (config) {
			textBuf.append("?");
		} else {
			textBuf.append("?s=").append(adkSettings.serverId).append("&");
		}
		String uriParms = encode(textBuf.append(fixedParms).toString());
		return adkSettings.getmUrl() + uriParms;
	}

	@Override
	public void sendBeacon(Handler handler, long seq, AdkSettings adkSettings) {
		String uriParms = getUriParms(adkSettings, true);
		AdkHttpClient.AdkResponse response = httpClient.execGet(uriParms, null);
		// A null body becomes an empty string, so createMessage never receives null response text.
		String res = "";
		if (response.getBody() != null) {
			res = new String(response.getBody());
		}
		processMessage(handler, createMessage(handler, seq, response.getCode(),
				response.getMessage(), res, null));
	}

	@Override
	public void sendData(Handler handler, long seq, AdkSettings adkSettings,
			Map<String, String> args, String acceptType) {

		byte[] data = getData(args);
		// With no payload, no request is made and no message reaches the handler.
		if (data == null) {
			return;
		}
		String uriParms = getUriParms(adkSettings, false);
		AdkHttpClient.AdkResponse response = httpClient.execPost(uriParms, null, data);
		String res = "";
		if (response.getBody() != null) {
			res = new String(response.getBody());
		}
		processMessage(handler, createMessage(handler, seq, response.getCode(),
				response.getMessage(), res, null));
	}

	@Override
	public int sendCrashFile(AdkSettings adkSettings, String crashFileName,
			Map<String, String> args) {
		byte[] data = getData(args);
		if (data == null) {
			// -1 means there was no payload, so nothing was sent.
			return -1;
		}
		int dataLen = data.length;
		int fileLen = 0;
		byte[] fileBytes = null;
		try {
			File crashFile = new File(crashFileName);
			fileBytes = Utility.readFile(crashFile);
			fileLen = fileBytes.length;
		} catch (IOException e) {
			Utility.zlogE(LOGTAG, "Failed to read " + crashFileName, e);
		}

		// The buffer is sized exactly, so array() holds only the written bytes. For example, a
		// 20-byte payload and a 100-byte file give 20+3+100 = 123 bytes.
		int totalLen = dataLen + fileLen + (fileLen > 0 ? "d3=".length() : 0);
		ByteBuffer byteBuffer = ByteBuffer.allocate(totalLen);
		byteBuffer.put(data);
		if (fileLen > 0) {
			byteBuffer.put("d3=".getBytes());
			byteBuffer.put(fileBytes);
		}
		String uriParms = getUriParms(adkSettings, false);
		return execPostFileRequest(uriParms, null, byteBuffer.array());
	}
}
