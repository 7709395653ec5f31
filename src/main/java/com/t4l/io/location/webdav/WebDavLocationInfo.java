/*
 * Holds the server address, account, timeout and an optional listener that WebDAV locations
 * connect with. All values are fixed at construction and only read afterwards. The account is
 * handed out in two forms: as HttpClient credentials, and as the encoded value for a Basic
 * Authorization header.
 */
package com.t4l.io.location.webdav;

import com.t4l.io.location.IOLocationListener;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * The server, account and settings that WebDAV locations connect with.
 */
public class WebDavLocationInfo {
	String scheme;
	String host;
	int port;
	String user;
	String password;
	int timeout;
	IOLocationListener listener;

	public WebDavLocationInfo(String scheme, String host, int port, String user, String password, int timeout, IOLocationListener listener) {
		this.scheme = scheme;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.timeout = timeout;
		this.listener = listener;
	}

	public String getScheme() {
		return scheme;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	/** May be null. */
	public IOLocationListener getListener() {
		return listener;
	}

	public Credentials getCredentials() {
		// A new credentials object is built on each call from the stored user and password.
		return new UsernamePasswordCredentials(user, password);
	}

	/** The "user:password" pair in Base64, for a Basic Authorization header. */
	public String getBasicAuthentication() {
		// getBytes uses the platform's default charset, so a user or password with non-ASCII
		// characters may encode differently on different systems; for example, "ann" and "pw" are
		// joined into the 6 bytes of "ann:pw" before encoding.
		return new String(Base64.encodeBase64((user + ":" + password).getBytes()));
	}
}
