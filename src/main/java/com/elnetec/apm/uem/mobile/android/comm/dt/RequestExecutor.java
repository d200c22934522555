/*
 * Sends monitoring beacons, data and crash files over HTTP with the Apache HttpClient. Each URL is
 * built from a base address, a beacon path, the concatenated parameter values and a suffix.
 * sendBeacon and sendData first install a ResponseHandler bound to an Android Handler and message
 * id; performRequest then issues a GET, and its result or failure becomes a message for that
 * Handler. sendCrashFile instead posts a zip file and returns the HTTP status code directly. The
 * respHandler field is state shared between calls, so execute always reports to the handler set
 * most recently.
 */
package com.elnetec.apm.uem.mobile.android.comm.dt;

import android.os.Handler;
import android.os.Message;

import app.util.text.builder.HtmlTextFormatter;

import com.elnetec.apm.uem.mobile.android.AdkSettings;
import com.elnetec.apm.uem.mobile.android.Core;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.comm.AbsCommHandlerActions;
import com.elnetec.apm.uem.mobile.android.comm.HttpConstants;
import com.elnetec.apm.uem.mobile.android.comm.LocalX509TrustManager;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestExecutor extends AbsCommHandlerActions {

	public static final int GET_TYPE = 2;
	public static final int HUC_POST_FILE_TYPE = 3;
	public static final int POST_TYPE = 1;
	public static final String TAG = HtmlTextFormatter.buildTag(new StringBuilder(), Global.LOG_PREFIX, RequestExecutor.class);
	
	/**
	 * Reassigned on every sendBeacon or sendData call; execute uses it both as the client's
	 * response handler and directly on failure, so it must be set before any GET runs.
	 */
	public ResponseHandler<String> respHandler = null;
	
	/**
	 * Returns null for HUC_POST_FILE_TYPE. Other types get connect and read timeouts of
	 * iCommTimeout seconds converted to milliseconds, e.g. 30 becomes 30000. A custom scheme
	 * registry with a thread-safe connection manager is used only when bGHttps is set; otherwise
	 * the client keeps its default schemes.
	 */
	private DefaultHttpClient createHttpClient(int type) {
		DefaultHttpClient client = null;
		if (type != HUC_POST_FILE_TYPE) {
			
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, (HttpConstants.iCommTimeout * 1000));
			HttpConnectionParams.setSoTimeout(params, (HttpConstants.iCommTimeout * 1000));
			SchemeRegistry scheme = new SchemeRegistry();
			scheme.register(new Scheme("http", SSLSocketFactory.getSocketFactory(), 80));
			if (HttpConstants.bGHttps) {
				// https on port 443 goes through SimpleSSLSocketFactory, so server certificates
				// are judged by LocalX509TrustManager with the configured key store and
				// any-certificate flag.
				scheme.register(new Scheme("https", new SimpleSSLSocketFactory(HttpConstants.mKeyStore, HttpConstants.bGHttpsAnyCert), 443));
				ThreadSafeClientConnManager conn = new ThreadSafeClientConnManager(params, scheme);
				client = new DefaultHttpClient(conn, params);
			} else {
				client = new DefaultHttpClient(params);
			}
		}
		return client;
	}
	
	/**
	 * Layered socket factory whose TLS context is built on first use and then reused for every
	 * socket this instance creates.
	 */
	public class SimpleSSLSocketFactory implements LayeredSocketFactory {
		public SSLContext context = null;
		public KeyStore mKeyStore = null;
		public boolean allowAnyCert = false;
		public SimpleSSLSocketFactory(KeyStore keyStore, boolean anyCert) {
			mKeyStore = keyStore;
			allowAnyCert = anyCert;
		}
		/**
		 * Any setup failure is rethrown as an IOException carrying only the original message,
		 * matching the exception type the socket factory methods declare.
		 */
		private SSLContext createSimpleSSLContext() throws IOException {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, 
								new TrustManager[] {new LocalX509TrustManager(mKeyStore, allowAnyCert)}, 
								null);
				return context;
			} catch (Exception e) {
				throw new IOException(e.getMessage()); 
			}
		}
		/**
		 * Caches the context in the field, so the trust manager is created once per factory
		 * instance.
		 */
		private SSLContext getContext() throws IOException {
			if (context == null) {
				context = createSimpleSSLContext();
			}
			return context;
		}
		@Override
		public Socket connectSocket(
				Socket socket,
				String host, int port,	InetAddress localAddress, 
				int localPort, HttpParams params
				) throws IOException {
			// Reuses the socket handed in by the connection manager, or creates an unconnected one
			// from the cached context; either way it is treated as an SSLSocket.
			SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());
			// Binds locally only when a local address or a positive port is requested; a negative
			// port becomes 0 so the system picks one.
			if ((localAddress != null) || (localPort > 0)) {
				if (localPort < 0)
					localPort = 0;
				sslSocket.bind(new InetSocketAddress(localAddress, localPort));
			}
			sslSocket.connect(
					new InetSocketAddress(host, port), 
					HttpConnectionParams.getConnectionTimeout(params));
			sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// The hostname check runs after the connection is made; a mismatch throws, so the
			// socket is never returned.
			new BrowserCompatHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}
		@Override
		public Socket createSocket() throws IOException {
			return getContext().getSocketFactory().createSocket();
		}
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// Layers TLS over an already connected socket; the hostname is checked only when the
			// result really is an SSLSocket.
			Socket newSocket = getContext().getSocketFactory().createSocket(socket, host, port, autoClose);
            if (newSocket instanceof SSLSocket) {
                new BrowserCompatHostnameVerifier().verify(host, (SSLSocket) newSocket);
            }

			return newSocket;
		}
		@Override
		public boolean equals(Object o) {
			// Every instance of this class equals every other, and hashCode agrees, whatever key
			// store or flag each one holds.
			return ((o == null) ? false : 
						o.getClass().equals(SimpleSSLSocketFactory.class));
		}
		@Override
		public int hashCode() {
			return SimpleSSLSocketFactory.class.hashCode();
		}
		@Override
		public boolean isSecure(Socket socket) {
			return true;
		}
	} // end of SimpleSSLSocketFactory
	
    /**
     * The returned handler turns an HTTP response into a message tagged with rid, using
     * createMessage and processMessage from the base class.
     */
    public static ResponseHandler<String> getRespHandler(
    		final Handler handler,
    		final long rid) {
    	
    	return new ResponseHandler<String>() {
    		public long mResponseId = rid;
    		
			@Override
			public String handleResponse(HttpResponse response) {
        		StatusLine statusLine = response.getStatusLine();
        		HttpEntity entity = response.getEntity();
        		
        		String ret = null;
        		
        		Message msg = null;
        		
        		if (entity != null) {
        			try {
        				// Reads the whole body into memory and decodes it with the platform
        				// default charset before it is cut to 200 characters.
        				BufferedInputStream bis = new BufferedInputStream(entity.getContent());
        				byte[] byteArrayBuffer = Utility.readStream(bis);
        				ret = new String(byteArrayBuffer);
        				
        				// Only the first 200 characters of the response are passed on
        				if (ret.length() > 200) {
        					ret = ret.substring(0, 200);
        				}
        				msg = createMessage(
        							handler, 
        							mResponseId, 
        							statusLine.getStatusCode(), 
        							statusLine.getReasonPhrase(), 
        							ret,
        							null
        							);
        			} catch (IOException ioe) {
        				if (Global.DEBUG) {
        					Utility.zlogE(TAG, "Error handling response", ioe);
        				}
        				// A read failure is reported with status -1, no reason or body, and the
        				// exception attached.
        				msg = createMessage(
        							handler, 
        							mResponseId, 
        							-1, 
        							null, 
        							null, 
        							ioe
        							);
        			}
        		} else {
        			if (Global.DEBUG) {
        				Utility.zlogD(TAG, "Empty response entity, HTTP error occurred");
        			}
        			// With no entity the status is reported as -1, not the server's code; the
        			// reason phrase is kept and the body is null.
        			msg = createMessage(
        						handler, 
        						mResponseId, 
        						-1, 
        						statusLine.getReasonPhrase(), 
        						ret, 
        						null
        						);        			
        		}
        		
        		// A message is dispatched on every branch; the returned text is null when there
        		// was no entity or reading failed.
        		processMessage(handler, msg);

        		return ret;
			}
    	};
    }
    
    /**
     * Copies params so that a null or empty map yields an empty urlPart. Only values are
     * concatenated, without keys, in HashMap order, so {a=1, b=2} may give "12" or "21". For GET
     * the return stays HTTP_OK (200) whatever happens, since results go through respHandler; any
     * other type sends nothing and also returns 200.
     */
    private int performRequest(String headerStr, String aUrl, Map<String, String> params, int type, String urlSfx) {
        int rc = HttpURLConnection.HTTP_OK;
    	    	
    	if (Global.DEBUG) {
    		Utility.zlogD(TAG, String.format("performRequest: %s, allow any certificate: %s", aUrl, HttpConstants.bGHttpsAnyCert));
    	}

    	HashMap<String, String> data = new HashMap<String, String>();
    	if (params != null && params.size() > 0) {
    		data.putAll(params);
    	}
    	
    	// Concatenate parameter values
    	String urlPart = "";
    	Set<String> set = data.keySet();
    	for (String key: set) {
    		String value = data.get(key);
    		
    		urlPart = HtmlTextFormatter.startBuilder(urlPart).append(value).toString();
    	}    	
    	if (type == HUC_POST_FILE_TYPE) {
    		// For file posts, urlSfx carries the path of the file to upload.
    		rc = execPostFileRequest(aUrl, urlPart, urlSfx);
    	} else if (type == GET_TYPE) {
    		execGetRequest(createHttpClient(type), aUrl, urlPart, urlSfx);
    	}
    	
    	return rc;
    }
    
    @Override
    public int execPostFileRequest(String url, String urlPart, String filePath) {
    	// Asks for a POST_TYPE client because createHttpClient returns null for
    	// HUC_POST_FILE_TYPE.
    	HttpClient httpClient = createHttpClient(POST_TYPE);
    	
    	// Starts at 500, so an exception or a missing status line makes the method return 500.
    	int rc = HttpURLConnection.HTTP_INTERNAL_ERROR;
    	
    	HttpPost req;
    	// The caller's URL ends in "?crash=", so the encoded values become that query value.
    	String nUrl = HtmlTextFormatter.startBuilder(url).append(encode(urlPart)).toString();
    	
    	if (Global.DEBUG) {
    		Utility.zlogD(TAG, String.format("aPOST to %s sending byte array", nUrl));
    	}
    	
    	try {
    		req = new HttpPost(nUrl);
    		if (HttpConstants.CookieString != null) {
    			// The cookie header is sent only when a cookie string exists and Core.isPremium()
    			// is true.
    			if (Core.isPremium()) {
    				req.setHeader("Cookie", HttpConstants.CookieString);
    			}
    		}
    		
    		// A missing or unreadable file surfaces as an exception in the catch below, leaving rc
    		// at 500.
    		FileEntity fileEntity = new FileEntity(new File(filePath), "application/zip");
    		req.setEntity(fileEntity);

    		HttpResponse resp = null;
    		resp = httpClient.execute(req);

    		String reason = null;
    		if (resp != null) {
    			StatusLine recvRet = resp.getStatusLine();

    			if (recvRet != null) {
    				rc = recvRet.getStatusCode();
    				reason = recvRet.getReasonPhrase();
    			}
    		}

    		if (Global.DEBUG) {
    			Utility.zlogD(TAG, String.format("aPOST rc=%d reason:%s", rc, reason));
    		}
    	} catch (Exception e) {
    		Utility.zlogE(TAG, "Failed to aPOST crash data", e);
    	}
    	return rc;    	
    }
    
    private void execGetRequest(DefaultHttpClient client, String url, String params, String urlSfx) {
    	// Only the parameter values are encoded; the suffix is appended as given.
    	String nUrl = HtmlTextFormatter.startBuilder(url).append(encode(params)).append(urlSfx).toString();
    	
    	if (Global.DEBUG) {
    		Utility.zlogD(TAG, String.format("Send %dbytes ... %s", nUrl.length(), nUrl));
    	}
    	
    	HttpGet req;
    	
    	req = new HttpGet(nUrl);
    	if (HttpConstants.CookieString != null) {
			if (Core.isPremium()) {
				req.setHeader("Cookie", HttpConstants.CookieString);
			}
    	}
		
    	// The outcome reaches the caller only through respHandler; nothing is returned.
    	execute(client, req);
		
    	return;
    }
    
    private void execute(HttpClient client, HttpRequestBase req) {
    	try {
    		// On success the client passes the response to respHandler, which dispatches the
    		// message.
    		client.execute(req, respHandler);
    		if (Global.DEBUG) {
    			Utility.zlogD(TAG, "Send completed");
    		}
    	} catch (Exception e) {
			if (Global.DEBUG) {
				Utility.zlogE(TAG, "Send failed", e);
			}
			try {
				// Do Error handling
				BasicHttpResponse resp = new BasicHttpResponse(new ProtocolVersion("HTTP_ERROR", 1, 1), HttpConstants.HTTP_RC_500, "ERROR");
				resp.setReasonPhrase(e.getMessage());
				respHandler.handleResponse(resp);
			} catch (Exception ioe) {
				if (Global.DEBUG) {
					Utility.zlogE(TAG, "Error handling failed", ioe);
				}
			}
		}    	
    }

    @Override
    public void sendBeacon(
    		Handler handler, 
    		long msgId, 
    		AdkSettings settings) {
    	
    	// Must come before performRequest because execute reads the field.
    	respHandler = getRespHandler(handler, msgId);
    	
    	// The beacon URL is the base URL, a slash and the getBeacon(true) path; the settings also
    	// supply the values and the suffix.
    	String url = settings.getmUrl() + "/" + settings.getBeacon(true);
    	performRequest(
    			null, 
    			url, 
    			settings.getUpdateRequestParams(), 
    			RequestExecutor.GET_TYPE,
    			settings.getUrlSfx()
    			);
    }

    @Override
    public int sendCrashFile(AdkSettings settings, String filePath, Map<String, String> params) {
    	
    	// Returns the status code of the POST, or 500 when it fails.
    	String url = settings.getmUrl() + "/" + settings.getBeacon(false) + "?crash=";
    	return performRequest(
    			"application/zip",
    			url, 
    			params,
    			RequestExecutor.HUC_POST_FILE_TYPE,
    			filePath
    			);
    }
    
    @Override
    public void sendData(Handler handler, long msgId, AdkSettings settings, Map<String, String> params, String sfx) {
    	respHandler = getRespHandler(handler, msgId);
    	
    	// Like sendBeacon, but with getBeacon(false) and "?info=" so the concatenated values
    	// become the info query value; the caller's sfx is appended unencoded.
    	String url = settings.getmUrl() + "/" + settings.getBeacon(false) + "?info=";
    	performRequest(
    			null, 
    			url, 
    			params,
    			RequestExecutor.GET_TYPE,
    			sfx
    			);
    	
    }
}
