/*
 * Sends a single GET or POST over HttpURLConnection and returns the status, status message and
 * body as an AdkResponse. Each exec overload wraps its arguments in an AdkGetRequest or
 * AdkPostRequest and hands it to execGetOrPost, which opens the connection, copies the headers,
 * writes any POST body, reads the reply and disconnects. Whether HTTPS is used, the key store and
 * the any-certificate flag are fixed for each client when it is constructed, and openConnection
 * applies them to every new connection. Every failure, including a malformed URL, comes back as a
 * response with code 500 and the exception text as its message, so the public methods never return
 * null.
 */
package com.elnetec.apm.uem.mobile.android.comm;

import com.elnetec.apm.uem.mobile.android.Core;
import com.elnetec.apm.uem.mobile.android.Global;
import com.elnetec.apm.uem.mobile.android.util.Utility;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A simplistic Http client that handles Android's httpHandlerUrl connectivity
 */
public class AdkHttpClient {

	public static final String LOGTAG = Global.LOG_PREFIX + AdkHttpClient.class;
	public KeyStore mKeyStore = null;
	public boolean mUseHttps = false;
	public boolean mUseAnyCert = false;

	
	public AdkHttpClient(boolean useHttps, KeyStore kStore, boolean useAnyCert){
		mUseHttps = useHttps;
		mKeyStore= kStore;
		mUseAnyCert = useAnyCert;
	}
	
	private HttpURLConnection openConnection(URL url) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException{
		URLConnection con = url.openConnection();
		HttpURLConnection httpCon = null;
		if (mUseHttps){
			HttpsURLConnection httpsCon = (HttpsURLConnection) con;
			httpCon = httpsCon;
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[]{new LocalX509TrustManager(mKeyStore, mUseAnyCert)}, null);
			httpsCon.setSSLSocketFactory(ctx.getSocketFactory());
		} else {
			httpCon = (HttpURLConnection) con;
		}
		// if the SessionStore hack is needed, access cookie string and add the following entry: 
		 if( HttpConstants.CookieString != null && Core.isPremium() )
			 httpCon.setRequestProperty("Cookie", HttpConstants.CookieString); 
        
		return httpCon;
	}
	
	/**
	 * Request encapsulates any data needed for a ADK http request
	 */
	public class AdkRequest {
		public URL uri;
		public Map<String, List<String>> headers;
		
		public AdkRequest(URL _uri, Map<String, List<String>> _headers){
			uri = _uri;
			headers = _headers;
		}
	}
	
	public class AdkPostRequest extends AdkRequest {
		public byte[] postBody;
		
		public AdkPostRequest(URL _uri, Map<String, List<String>> _headers, byte[] _postBody) {
			super(_uri, _headers);
			postBody = _postBody;
		}
		
	}
	
	public class AdkGetRequest extends AdkRequest {
		public AdkGetRequest(URL _uri, Map<String, List<String>> _headers){
			super(_uri, _headers);
		}
		
	}
	
	private AdkResponse execGetOrPost(AdkRequest req) {
		HttpURLConnection con = null;
		AdkResponse ret = null;
		
		try{
			con = openConnection(req.uri);
			// Every value of a multi-valued header is added separately, which gives repeated
			// header entries rather than one joined value.
			if (req.headers != null) {
				for (String headerName : req.headers.keySet()) {
					for (String value : req.headers.get(headerName)) {
						con.addRequestProperty(headerName,value);
					}
				}	
			}			
			
			if (req instanceof AdkPostRequest) {
				byte[] postBody = ((AdkPostRequest)req).postBody;
				con.setDoOutput(true);
				// Fixed-length streaming sends the body without buffering it and must be set
				// before getOutputStream is called; a null postBody throws here and ends as a 500
				// response.
				con.setFixedLengthStreamingMode(postBody.length);
				OutputStream os = con.getOutputStream();
				os.write(postBody);
				int responseCode = con.getResponseCode();
				// For a POST only 200 counts as OK: a 201 or 404 is returned with its status
				// message and a null body, and the body is not read.
				if (responseCode != HttpsURLConnection.HTTP_OK) {
					// stop here as we will not try to read response
					ret = new AdkResponse(responseCode, con.getResponseMessage(), null);
				}
			}
			
			if (ret == null) {
				// This runs for every GET and for a POST answered with 200. For a status of 400 or
				// above, getInputStream throws, so a failed GET reports 500 with the exception
				// text instead of the server's own code.
				InputStream is = new BufferedInputStream(con.getInputStream());
				byte[] body = Utility.readStream(is);
				ret = new AdkResponse(con.getResponseCode(), con.getResponseMessage(), body);
			}
			
		}catch(Exception e){
			ret = new AdkResponse(HttpConstants.HTTP_RC_500, e.toString(), null);
			Utility.zlogD(LOGTAG,"execGetOrPost fails", e);
		}finally{
			if (con != null){
				// Disconnect runs after success and failure alike, and it comes after the body has
				// been read fully into memory.
				con.disconnect();
			}
		}
		return ret;
		
	}
	
	public AdkResponse execGet(String uri, Map<String, List<String>> headers) {
		AdkResponse ret = null;	
		try {			
			URL url = new URL(uri);
			ret = execGet(url, headers);
		} catch (MalformedURLException e) {
			// A malformed URL never reaches the connection code; it yields code 500 with the
			// exception text, the same shape as any other failure.
			ret = new AdkResponse(HttpConstants.HTTP_RC_500, e.toString(), null);
			Utility.zlogD(LOGTAG,"execGet fails", e);
		}
		return ret;
	}
	
	public AdkResponse execGet(URL uri, Map<String, List<String>> headers) {
		AdkRequest request = new AdkGetRequest(uri, headers);		
		return execGetOrPost(request);
	}
	
	public AdkResponse execPost(String uri, Map<String, List<String>> headers, byte[] postBody) {
		AdkResponse ret = null;		
		try {
			URL url = new URL(uri);
			ret = execPost(url, headers, postBody);
		} catch (MalformedURLException e) {
			ret = new AdkResponse(HttpConstants.HTTP_RC_500, e.toString(), null);
			Utility.zlogD(LOGTAG,"execPost fails", e);
		}
		return ret;
	}
	
	public AdkResponse execPost(URL uri, Map<String, List<String>> headers, byte[] postBody) {
		AdkRequest request = new AdkPostRequest(uri, headers, postBody);		
		return execGetOrPost(request);
	}
	
	
	/**
	 * AdkResponse encapsulates response information coming from the server
	 *
	 */
	public class AdkResponse {
		public int code;
		public String message;
		public byte[] body;
		
		public AdkResponse(int code, String message, byte[] body) {
			this.code = code;
			this.message = message;
			this.body = body;
		}
		
		public byte[] getBody() {
			return this.body;
		}
		
		public int getCode() {
			return this.code;
		}
		
		public String getMessage() {
			return this.message;
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("Response Code: " + code + "; ");
			buf.append("Message: " + message);
			if (this.body != null) {
				// The body bytes are decoded with the platform default charset.
				buf.append("; Body: " + new String(this.body));
			}
			
			return buf.toString();
		}
	}
}
