/*
 * Wraps a java.net.URI so that it can be built from a string, URL or URI and then opened through
 * AuthenticatingURLConnection. openStream opens a new connection each time it is called and
 * returns that connection's input stream, while isHTTP and isFile classify the URI by its scheme.
 */
package com.t4l.net;

import com.t4l.io.MiscIO;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.httpclient.HttpException;

public class AuthenticatingURL {
	URI uri;
	
	/**
	 * An existing instance is returned as is; null comes back for any other argument type, or when
	 * the string form fails URI parsing.
	 */
	public static AuthenticatingURL create(Object url) {
		if (url instanceof AuthenticatingURL)
			return (AuthenticatingURL)url;
		if (url instanceof String) try { return new AuthenticatingURL((String)url); } catch (URISyntaxException e) {}
		if (url instanceof URL) try { return new AuthenticatingURL((URL)url); } catch (URISyntaxException e) {}
		if (url instanceof URI) return new AuthenticatingURL((URI)url);
		return null;
	}
	
	public AuthenticatingURL(String url) throws URISyntaxException {
		this(new URI(encodeString(url)));
	}
	
	/**
	 * Only spaces and apostrophes are percent-encoded, so "a b's" becomes "a%20b%27s"; any other
	 * character the URI parser rejects still throws URISyntaxException.
	 */
	private static String encodeString(String url) {
		url = MiscIO.replaceText(url, " ", "%20");
		url = MiscIO.replaceText(url, "'", "%27");
		return url;
	}

	public AuthenticatingURL(URL url) throws URISyntaxException {
		this(url.toString());
	}
	
	public AuthenticatingURL(URI url) {
		uri = url;
	}
	
	public AuthenticatingURLConnection openConnection()
		throws HttpException, IOException {
		return new AuthenticatingURLConnection(this);
	}
	
	public boolean isHTTP() {
		String protocol = uri.getScheme();
		return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
	}
	
	public boolean isFile() {
		String protocol = uri.getScheme();
		return "file".equalsIgnoreCase(protocol);
	}
	
	public String getFile() {
		String n = uri.toString();
		int i = n.lastIndexOf("/");
		if (i > 0 && i < n.length()) {
			return n.substring(i + 1, n.length());
		}
		return n;
	}
	
	public String toString() {
		return uri.toString();
	}
	
	public URI getURI() {
		return uri;
	}
	
	public InputStream openStream() throws IOException {
		return openConnection().getInputStream();
	}
}
