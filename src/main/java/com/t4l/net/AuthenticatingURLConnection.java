/*
 * Fetches the resource behind an AuthenticatingURL over either the Apache HttpClient or the JDK
 * URLConnection, with optional per-URI caching through CachedInputStream. The client is chosen
 * from a roaming preference, a platform default and two static failure flags that every instance
 * shares. A failed connect sets the flag for the client it used and retries once with the other
 * client if that changes the choice. Callers set the method, headers and body before connect or
 * getInputStream, which connects lazily. disconnect or abort then releases the client, closes or
 * aborts the cache and resets the status.
 */
package com.t4l.net;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.CachedInputStream;
import com.t4l.prefs.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang.StringUtils;

public class AuthenticatingURLConnection {
	
	/**
	 * Read timeouts in milliseconds; the POST value of 0 means no read timeout in both clients.
	 */
	private static final int GET_TIMEOUT = 10000;
	private static final int POST_TIMEOUT = 0;
	
	boolean usingCache = true;
	
	public static final String CLIENT_KEY = "proxy.client";
	public static final String CLIENT_APACHE_CLIENT_PREFERRED = "apache";
	public static final String CLIENT_JAVA_CLIENT_PREFERRED = "java";
	public static final String CLIENT_APACHE_CLIENT_REQUIRED = "apache_only";
	public static final String CLIENT_JAVA_CLIENT_REQUIRED = "java_only";
	
	URLConnection urlConnection;
	HttpClient httpClient;
	HttpMethodBase method;
	/**
	 * -1 means not connected, failed, or cleared by disconnect or abort; 200 is also set for cache
	 * hits and for successful non-HTTP connections.
	 */
	int status = -1;
	Exception connectException = null;
	InputStream currentStream;
	AuthenticatingURL authenticatingURL;
	boolean isUsingApacheClient = true;
	boolean isAborted = false;
	/**
	 * Static, so one failure steers the client choice for every later connection until
	 * resetConnectionFailures clears both flags.
	 */
	static boolean javaClientFailed = false;
	static boolean apacheClientFailed = false;
	
	long timer = 0;
	long connectionTime = 0;
	CachedInputStream cacheStream = null;
	
	boolean hasCache = false;
	private static DecimalFormat df;
	
	private String requestMethod;
	
	private Map requestProperties;
	
	private RequestEntity requestEntity;
	
	public AuthenticatingURLConnection(AuthenticatingURL url) {
		requestMethod = "GET";
		requestProperties = new LinkedHashMap();
		requestEntity = null;
		this.authenticatingURL = url;
		this.isUsingApacheClient = useApacheClient();
	}
	
	public void connect() throws HttpException, IOException {
		connect(false);
	}
	
	/**
	 * An HTTP cache hit skips the network and reports 200 without creating a client, so
	 * isConnected stays false afterwards; isRetry limits the switch to another client to one
	 * attempt.
	 */
	private void connect(boolean isRetry) 
	throws HttpException, IOException {
		timer = System.currentTimeMillis();
		isAborted = false;
		hasCache = false;
		connectException = null;
		if (authenticatingURL.isHTTP() && usingCache) {
			hasCache = CachedInputStream.hasInputCache(authenticatingURL.getURI());
		}
		if (hasCache) {
			status = 200;
		} else if (isUsingApacheClient) {
			doApacheClientConnect();
		} else {
			doJavaClientConnect();
		}
		
		// Any status other than 200, including 204 or an unfollowed redirect, is treated as a
		// failure.
		if (status != HttpStatus.SC_OK) {
			handleConnectError(isRetry);
		}
		connectionTime = System.currentTimeMillis() - timer;
	}
	
	/**
	 * The failure flag is set before useApacheClient runs again, so it affects the new choice; for
	 * example, preference "apache" with a failing Apache call flips to the Java client and
	 * retries, whereas "apache_only" keeps the same choice and the stored error is rethrown.
	 */
	private void handleConnectError(boolean isRetry) 
	throws HttpException, IOException {
		if (isUsingApacheClient) {
			apacheClientFailed = true;
		} else {
			javaClientFailed = true;
		}
		boolean reconnect = false;
		if (!isRetry) {
			boolean wasUsingApacheClient = isUsingApacheClient;
			isUsingApacheClient = useApacheClient();
			if (isUsingApacheClient != wasUsingApacheClient)
				reconnect = true;
		}
		// Both client fields must be nulled before the retry, because each connect helper throws
		// IllegalArgumentException when its field is already set.
		if (reconnect) {
			// Release the old
			if (method != null) {
				method.releaseConnection();
			}
			if (urlConnection instanceof HttpURLConnection) {
				((HttpURLConnection)urlConnection).disconnect();
			}
			// Reconnect using the other method.
			httpClient = null;
			urlConnection = null;
			System.out.println("Retrying URL: uri="+authenticatingURL.getURI());
			System.out.println("Retrying URL: apache="+isUsingApacheClient+
					" status="+status+" / exception= "+connectException);
			try {
				connect(true);
			} finally {
				System.out.println("Retry complete: status="+status);
			}
		} else {
			// Only HttpException and IOException are rethrown; anything else is passed to
			// ErrorManager, and connect returns normally, leaving the failing status for
			// getStatus.
			if (connectException instanceof HttpException)
				throw (HttpException)connectException;
			if (connectException instanceof IOException)
				throw (IOException)connectException;
			ErrorManager.println(connectException);
		}
	}

	/**
	 * Errors are stored in status and connectException instead of being thrown, so connect can
	 * decide whether to retry with the other client.
	 */
	private void doApacheClientConnect() {
		if (this.httpClient != null) {
			throw new IllegalArgumentException(
				"Cannot connect twice. Client already in use.");
		}
		try {
			httpClient = HttpClientFactory.getClient();
			httpClient.getParams().setSoTimeout(GET_TIMEOUT);
			if ("POST".equals(this.requestMethod)) {
				method = new PostMethod(authenticatingURL.getURI().toString());
				// The body is copied into a byte array entity, which can be written more than
				// once; expect-continue lets the server answer before the body is sent.
				ByteArrayOutputStream out = new ByteArrayOutputStream(); 
				if (this.requestEntity != null) {
					this.requestEntity.writeRequest(out);
					((PostMethod)method).setRequestEntity(
							new ByteArrayRequestEntity(out.toByteArray()));
					((PostMethod)method).getParams().setBooleanParameter(
							HttpMethodParams.USE_EXPECT_CONTINUE, true);
				}
				httpClient.getParams().setSoTimeout(POST_TIMEOUT);
			} else {
				method = new GetMethod(authenticatingURL.getURI().toString());
				method.setFollowRedirects(true);
			}
			// Headers are applied in the order they were set.
			if (this.requestProperties != null) {
				Iterator iter = this.requestProperties.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					method.setRequestHeader(
							(String)entry.getKey(), (String)entry.getValue());
				}
			}
			method.setDoAuthentication(true);
			status = httpClient.executeMethod(method);
		} catch (Exception e) {
			status = -1;
			connectException = e;
		}
	}
	
	/**
	 * Unlike the Apache path, failures in URL conversion or openConnection happen outside the try
	 * block and propagate directly, bypassing handleConnectError.
	 */
	private void doJavaClientConnect() throws IOException, MalformedURLException {
		if (urlConnection != null) {
			throw new IllegalArgumentException(
				"Cannot connect twice. Client already in use.");
		}
		urlConnection = authenticatingURL.getURI().toURL().openConnection();
		// setReadTimeout first appeared in Java 5, hence the version guard.
		if (SystemConfiguration.getJavaVersion() >= 1.5)
			urlConnection.setReadTimeout("POST".equals(requestMethod) ? POST_TIMEOUT : GET_TIMEOUT);
		if (urlConnection instanceof HttpURLConnection) {
			((HttpURLConnection)urlConnection).setRequestMethod(requestMethod);
		}
		if (requestProperties != null) {
			Iterator iter = requestProperties.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				urlConnection.setRequestProperty(
						(String)entry.getKey(), (String)entry.getValue());
			}
		}
		try {
			// When there is a body, writing it sends the request; without one, connect is called
			// explicitly.
			if (requestEntity != null) {
				urlConnection.setDoOutput(true);
				OutputStream os = urlConnection.getOutputStream();
				try {
					requestEntity.writeRequest(os);
				} finally {
					os.close();
				}
			} else {
				urlConnection.connect();
			}
			if (urlConnection instanceof HttpURLConnection) {
				HttpURLConnection hc = (HttpURLConnection)urlConnection;
				status = hc.getResponseCode();
			} else {
				// Non-HTTP connections such as file URLs count as 200 once connected.
				status = HttpStatus.SC_OK;
			}
		} catch (Exception e) {
			status = -1;
			connectException = e;
			ErrorManager.println(e);
		}
	}
	
	/**
	 * Non-HTTP URLs always use the Java client. An empty preference defaults to Java on Windows
	 * and Apache elsewhere. The "preferred" values flip to the other client once their own client
	 * has failed, "_only" values never flip, and an unrecognised value selects Java.
	 */
	private boolean useApacheClient() {
		if (!authenticatingURL.isHTTP()) return false;
		String client = PreferenceManager.roaming.getString(CLIENT_KEY, null);
		// Unset value? First time use or cleared preferences?
		if (StringUtils.isEmpty(client)) {
			client = OSTricks.usingWindows ? CLIENT_JAVA_CLIENT_PREFERRED : CLIENT_APACHE_CLIENT_PREFERRED;
		}
		if (client.equals(CLIENT_JAVA_CLIENT_PREFERRED) && javaClientFailed)
			client = CLIENT_APACHE_CLIENT_PREFERRED;
		else if (client.equals(CLIENT_APACHE_CLIENT_PREFERRED) && apacheClientFailed)
			client = CLIENT_JAVA_CLIENT_PREFERRED;
		return CLIENT_APACHE_CLIENT_PREFERRED.equals(client) || CLIENT_APACHE_CLIENT_REQUIRED.equals(client);
	}
	
	public static void resetConnectionFailures() {
		javaClientFailed = false;
		apacheClientFailed = false;
	}
	
	public int getStatus() {
		return status;
	}
	
	/**
	 * For HTTP with caching, a cache hit is served without connecting, and the timer restarts so
	 * that the logged total covers only this read; otherwise the live response stream is wrapped
	 * in a CachedInputStream keyed by the URI.
	 */
	public InputStream getInputStream() throws IOException {
		if (authenticatingURL.isHTTP() && usingCache) {
			hasCache = CachedInputStream.hasInputCache(authenticatingURL.getURI());
			if (hasCache) {
				timer = System.currentTimeMillis();
				cacheStream = new CachedInputStream(authenticatingURL.getURI(), null);
				currentStream = cacheStream;
			} else {
				cacheStream = new CachedInputStream(authenticatingURL.getURI(), _getInputStream());
				currentStream = cacheStream;
			}
		} else
			currentStream = _getInputStream();
		return currentStream;
	}
	private final InputStream _getInputStream() throws IOException { 
		if (!isConnected()) connect();
		if (isUsingApacheClient) {
			return method.getResponseBodyAsStream();
		} else {
			return urlConnection.getInputStream();
		}
	}
	
	/**
	 * Reports whether the active client's field is set, not whether the request succeeded; the
	 * Apache client is assigned even when executeMethod fails.
	 */
	public boolean isConnected() {
		if (isUsingApacheClient) {
			return httpClient != null;
		} else {
			return urlConnection != null;
		}
	}
	
	public Object getConnection() {
		if (isUsingApacheClient) {
			return httpClient;
		} else {
			return urlConnection;
		}
	}

	/**
	 * isAborted is set first so that disconnect skips the content-length lookup and logging and
	 * aborts the cache. The live stream is closed directly only when it is not the cache wrapper.
	 */
	public void abort() {
		isAborted = true;
		try {
			if (method != null) method.abort();
		} catch (Exception e) {
		}
		if (urlConnection != null && urlConnection instanceof HttpURLConnection) { 
			HttpURLConnection hc = (HttpURLConnection)urlConnection;
			hc.disconnect();
		}
		try {
			if (currentStream != null && currentStream != cacheStream) currentStream.close();
		} catch (IOException e) { }
		if (cacheStream != null) {
			try {
				cacheStream.abort();
			} catch (IOException e) { }
		}
		status = -1;
		disconnect();
	}
	
	public void close() {
		disconnect();
	}
	
	/**
	 * The content length is read before the connection is released; b stays -1 when the transfer
	 * was aborted or never connected.
	 */
	public void disconnect() {
		double b = -1.0;
		if (!isAborted && isConnected())
			try { 
				b = getContentLength();
			} catch (IOException e) {
			}
		if (method != null) {
			method.releaseConnection();
		}
		httpClient = null;
		if (urlConnection != null) {
			if (urlConnection instanceof HttpURLConnection) { 
				HttpURLConnection hc = (HttpURLConnection)urlConnection;
				hc.disconnect();
			}
			urlConnection = null;
		}
		if (cacheStream != null) {
			// On a failed or aborted transfer, abort the cache.
			// Otherwise, close the cache for a completed file.
			if (status / 100 != 2 || isAborted) {
				try {
					cacheStream.abort();
				} catch (IOException e) { }
			} else {
				try {
					cacheStream.close();
				} catch (IOException e) { }
			}
		}
		
		status = -1;
		currentStream = null;
		
		// timer becomes the milliseconds elapsed since connect, or since the cache was opened on a
		// hit.
		timer = System.currentTimeMillis() - timer;
		try {
			if (!isAborted && authenticatingURL.isHTTP() && (Debugger.isDebugging() || 
					PreferenceManager.roaming.getBoolean("log.url.times", false))) {
				if (df == null) {
					df = new DecimalFormat();
					df.setMaximumFractionDigits(2);
					df.setGroupingUsed(false);
				}
				// For example, b = 2560 formats as "2.5".
				String kb = df.format(b/1024.0);
				if (hasCache) {
					System.out.println("URL Cached: Total:"+timer+"ms ["+authenticatingURL+"]");
				} else {
					System.out.println("URL Download: Connect:"+connectionTime+"ms" +
							" Total:"+timer+"ms Size:"+kb+"kb ["+authenticatingURL+"]");
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Narrowed to int, so lengths above Integer.MAX_VALUE wrap around.
	 */
	public int getContentLength() throws IOException {
		return (int)getResponseContentLength();
	}
	
	/**
	 * Connects lazily if needed; -1 means the length is unknown.
	 */
	public long getResponseContentLength() throws IOException {
		if (!isConnected()) connect();
		if (isUsingApacheClient) {
			if (method != null) {
				return method.getResponseContentLength();
			}
		} else {
			if (urlConnection != null) {
				return urlConnection.getContentLength();
			}
		}
		return -1;
	}

	public boolean isUsingCache() {
		return usingCache;
	}

	public void setUsingCache(boolean usingCache) {
		this.usingCache = usingCache;
	}
	
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}
	
	public String getRequestMethod() {
		return this.requestMethod;
	}
	
	public void setRequestProperty(String name, String value) {
		this.requestProperties.put(name, value);
	}
	
	/**
	 * JDK headers are returned as they are; Apache headers go into a MultiValueMap whose repeated
	 * names collect their values in an ArrayList. The result is null before any request exists.
	 */
	public Map getHeaderFields() {
		if (urlConnection != null) {
			return urlConnection.getHeaderFields();
		}
		if (method != null) {
			Header[] headers = method.getResponseHeaders();
			if (headers == null) return null;
			MultiValueMap headersMap = MultiValueMap.decorate(
					new LinkedHashMap(), 
					ArrayList.class);
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				headersMap.put(header.getName(), header.getValue());
			}
			return headersMap;
		}
		return null;
	}
	
	public void setRequestEntity(RequestEntity requestEntity) {
		this.requestEntity = requestEntity;
	}
}
