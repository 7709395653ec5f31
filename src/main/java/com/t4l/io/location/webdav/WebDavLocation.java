/*
 * Presents one path on a WebDAV server as an IOLocation and turns each file operation into one
 * HTTP request through Commons HttpClient. Most operations run in the same order: build a URI from
 * the shared WebDavLocationInfo's scheme, host and port plus the path, get a fresh HttpClient, add
 * headers with registerMethod, execute, read the body with logReply, release the connection, then
 * judge the status with checkStatus. logReply keeps the body in lastReply, and the PROPFIND-based
 * queries parse that string afterwards, so it must be read before release and before this object
 * sends another request. A trailing slash on the path marks a collection, and child and parent
 * locations share the same WebDavLocationInfo.
 */
package com.t4l.io.location.webdav;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.AbstractLocation;
import com.obberex.swing.io.IOLocation;
import com.obberex.util.WatchableVector;
import com.t4l.xml.DomUtils;
import com.t4l.io.location.IOLocationListener;
import com.t4l.io.location.WrappedInputStream;
import com.t4l.io.location.WrappedOutputStream;
import com.t4l.io.location.webdav.methods.MkcolMethod;
import com.t4l.io.location.webdav.methods.MoveMethod;
import com.t4l.io.location.webdav.methods.PropfindMethod;
import com.t4l.io.location.webdav.methods.WebDAVPutMethod;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebDavLocation extends AbstractLocation {

	/**
	 * Connection settings shared by every location derived from this one: scheme, host, port,
	 * timeout, credentials and the remote listener.
	 */
	WebDavLocationInfo client;
	/**
	 * Server-side path as given to the URI constructors, e.g. "/docs/a.txt". A trailing slash is
	 * removed before GET, PUT, DELETE and the PROPFIND in exists and getModificationDate. It is
	 * kept for OPTIONS, MKCOL, MOVE, length and listing.
	 */
	String path;

	public WebDavLocation(WebDavLocationInfo client) {
		this(client, "/");
	}

	public WebDavLocation(WebDavLocationInfo client, String path) {
		this.client = client;
		this.path = path;
		// Every location takes the listener from the shared info, so requests from all of them are
		// logged to the same place.
		this.addRemoteListener(client.getListener());
	}
	
	public String getPath() {
		return "webdav://" + path;
	}
	
	protected boolean isDirectoryThumbnailSupported(){
		return false;
	}

	public boolean canRead() {
		try {
			// The multi-argument URI constructor percent-encodes illegal characters in the path,
			// so "/my file" is sent as "/my%20file".
			URI uri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), path, null, null);
			HttpClient httpClient = getHttpClient();
			OptionsMethod method = new OptionsMethod(uri.toString());
			registerMethod(method);

			int status = httpClient.executeMethod(method);
						
			// The OPTIONS reply lists the permitted methods in its Allow header, and permission to
			// GET is taken to mean the location is readable.
			boolean canRead = method.isAllowed("GET");
			logReply(method.getResponseBodyAsStream());
			// The body is read and the connection released before the status is judged, so a throw
			// from checkStatus cannot leave the connection held.
			method.releaseConnection();
			// A status outside 2xx other than 301 makes checkStatus throw
			// IllegalArgumentException, which is caught below.
			if (checkStatus(status) == false) {
			    return false;
			}
			return canRead;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean canWrite() {
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), path, null, null);
			HttpClient httpClient = getHttpClient();
			OptionsMethod method = new OptionsMethod(uri.toString());
			registerMethod(method);

			int status = httpClient.executeMethod(method);
						
			// Permission to DELETE is taken to mean the location is writable. As in canRead, a
			// status error is thrown by checkStatus and ends in the catch that returns false.
			boolean canWrite = method.isAllowed("DELETE");
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
			if (checkStatus(status) == false) {
			    return false;
			}
			return canWrite;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void mkdir() throws IOException {
		// Stays -1 if the URI cannot be built, and the error message then reports -1.
		int status = -1;
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), path, null, null);
			HttpClient httpClient = getHttpClient();

			// MKCOL is sent to the path as given, with any trailing slash kept.
			MkcolMethod method = new MkcolMethod(uri.toString());
			registerMethod(method);

			status = httpClient.executeMethod(method);

			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();

			// Success returns here, and a failing status throws IllegalArgumentException from
			// checkStatus. The IOException below is reached only after a URISyntaxException.
			if (checkStatus(status)) {
				return;
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		throw new IOException("Server Error: " + status
				+ " Could not create directory: \"" + path + "\"");
	}
	
	public IOLocation getChild(String name){
		String newPath = path;
	    // Joins with exactly one slash, so "/a" plus "b" and "/a/" plus "b" both give "/a/b". The
	    // name is neither checked nor encoded here.
	    if(newPath.endsWith("/") == false) newPath = newPath + "/";
	    newPath = newPath + name;
	    return new WebDavLocation(client, newPath);
	}	

	public InputStream createInputStream() throws IOException {
		int status = -1;
		try {
			// GET uses the path without its trailing slash, so "/a/" is fetched as "/a".
			String trimmedPath = path;
			if (trimmedPath.endsWith("/")) {
				trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
			}

			URI uri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), trimmedPath, null, null);
			HttpClient httpClient = getHttpClient();

			GetMethod method = new GetMethod(uri.toString());
			registerMethod(method);

			status = httpClient.executeMethod(method);

			boolean ok = false;
			try {
				ok = checkStatus(status);
			} catch (IllegalArgumentException e) {
				// reported by the check below, after the connection is released
			}
			if (ok) {
				// On success the connection stays open and nothing is logged. The method and its
				// body stream go to the WrappedInputStream, which reads the data.
				return new WrappedInputStream(method, method
						.getResponseBodyAsStream());
			}
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// After a failure checkStatus throws its own IllegalArgumentException here, e.g. "Server
		// Error: "-1" Could not connect." when the URI could not be built.
		if (!checkStatus(status)) {
			throw new IllegalArgumentException("Server Error: " + status
					+ " Could not delete: \"" + path + "\"");
		}
		return null;
	}
		
	public OutputStream createOutputStream() throws IOException {
		int status = -1;
		try {
			String trimmedPath = path;
			if (trimmedPath.endsWith("/")) {
				trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
			}

			URI uri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), trimmedPath, null, null);
			HttpClient httpClient = getHttpClient();

			WebDAVPutMethod method = new WebDAVPutMethod(uri.toString(), true);
			registerMethod(method);

			// The PUT is not executed here. The returned stream gets the client and method, and
			// WebDavWrappedOutputStream sends the reply and final status back through this
			// location's logReply and checkStatus.
			WrappedOutputStream pos = new WebDavWrappedOutputStream(this, httpClient, method);
			
			return pos;

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Reached only after a URISyntaxException, where status -1 makes checkStatus throw.
		if (!checkStatus(status)) {
			throw new IllegalArgumentException("Server Error: " + status
					+ " Could not delete: \"" + path + "\"");
		}
		return null;
	}

	public void delete() throws IOException {
		int status = -1;
		try {
			String trimmedPath = path;
			if (trimmedPath.endsWith("/")) {
				trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
			}

			URI uri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), trimmedPath, null, null);
			HttpClient httpClient = getHttpClient();

			DeleteMethod method = new DeleteMethod(uri.toString());
			registerMethod(method);

			status = httpClient.executeMethod(method);

			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// A failing status, or -1 after a URI error, comes out as an IllegalArgumentException from
		// checkStatus, not as an IOException.
		if (!checkStatus(status)) {
			throw new IllegalArgumentException("Server Error: " + status
					+ " Could not delete: \"" + path + "\"");
		}
	}

	public boolean exists() {
		String trimmedPath = path;
		if (trimmedPath.endsWith("/")) {
			trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
		}
		boolean exists = false;
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), trimmedPath, null, null);
			HttpClient httpClient = getHttpClient();

			// This PROPFIND only probes for the entry, and its body is logged but not parsed.
			PropfindMethod method = new PropfindMethod(uri.toString(), null);

			registerMethod(method);

			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();

			// A 2xx or 301 reply means the entry exists. Any other status throws in checkStatus
			// and, like network errors, is swallowed, so the result stays false.
			exists = checkStatus(status);
		} catch (Exception e) {

		}
		return exists;
	}

	public long getModificationDate() {
		try {
			String trimmedPath = path;
			if (trimmedPath.endsWith("/")) {
				trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
			}

			// PROPFIND
			URI uri = new URI(client.getScheme(), null, client.getHost(), client
					.getPort(), trimmedPath, null, null);
			HttpClient httpClient = getHttpClient();

			PropfindMethod method = new PropfindMethod(uri.toString(), null);

			registerMethod(method);

			int status = httpClient.executeMethod(method);

			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();

			if (checkStatus(status)) {
				// The PROPFIND body was stored in lastReply by logReply above and is parsed from
				// that string, because the connection is already released.
				String response = getLastReply();
				if (response != null && response.length() > 0) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setValidating(false);
					// the reply comes from the server, so external entities are not resolved
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					// need to turn bytes into InputStream
					InputStream is = new ByteArrayInputStream(response
							.getBytes("utf-8"));
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(is);
					is.close();
					// The parser is not namespace-aware, so the tag is matched by its literal
					// prefixed name and is found only when the server uses the lp1 prefix.
					NodeList nodelist = doc
							.getElementsByTagName("lp1:getlastmodified");
					for (int i = 0, l = nodelist.getLength(); i < l; i++) {
						Node n = nodelist.item(i);
						String lmd = DomUtils.getNodeValue(n);

						// Month and day names are parsed in English. The first value
						// that parses wins, as milliseconds since the epoch; -1 means none parsed
						// or the request failed.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"EEE, d MMM yyyy HH:mm:ss z", Locale.US);
						try {
							return formatter.parse(lmd).getTime();
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public String getName() {
		// Gives the last segment, e.g. "/a/b/" and "/a/b" both give "b", while "/" stays "/".
		return cleanName(path);
	}

	public IOLocation getParent() {
		if (path.equals("/"))
			return null;
		// cleanPath keeps everything up to the last slash, so "/a/b/" and "/a/b" both give "/a/".
		String parent = cleanPath(path);
		// A path with no slash, e.g. "x", comes back from cleanPath unchanged and becomes "x/".
		if (parent.endsWith("/") == false) {
			parent = parent + "/";
		}
		return new WebDavLocation(client, parent);
	}

	public boolean isAlias() {
		return false;
	}

	public boolean isDirectory() {
		if (path.endsWith("/"))
			return true;
		// exists() drops the trailing slash, so this only tells whether the entry is there at all;
		// whether it is a collection is read from the parent's listing below.
		WebDavLocation wdl = new WebDavLocation(client, path + "/");
		if (!wdl.exists()) {
			return false;
		}
		try {
			// look for this entry in the parent's listing, where a collection's path keeps its
			// trailing slash
			String p = path.substring(0, path.lastIndexOf("/")+1);
			String d = path.substring(path.lastIndexOf("/")+1, path.length());
			String d2 = d+"/";
			WebDavLocation w0 = new WebDavLocation(client, p);
			WatchableVector files = new WatchableVector();
			w0.listChildren(files, null);
			for (Enumeration e = files.elements(); e.hasMoreElements() ;) {
				WebDavLocation l = (WebDavLocation)e.nextElement();
				// Children are built from the server's hrefs, so a collection appears as e.g.
				// "/a/b/", whose getName is "b" and whose path still ends in a slash.
				if(l.getName().equals(d) && l.path.endsWith("/")) {
					return true;
				} else if(l.getName().equals(d2)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any failure while listing is printed, and the entry is then reported as not a
			// directory.
			e.printStackTrace();
		}
		return false;
	}

	public boolean isHidden() {
		// A name starting with a dot is hidden, e.g. ".cache" from "/x/.cache/".
		return getName().startsWith(".");
	}

	public boolean isSearchable() {
		return false;
	}

	public long length() {
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), path, null, null);
			HttpClient httpClient = getHttpClient();

			PropfindMethod method = new PropfindMethod(uri.toString(), null);

			registerMethod(method);

			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();

			if (checkStatus(status)) {
				String response = getLastReply();
				if (response != null && response.length() > 0) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setValidating(false);
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					// need to turn bytes into InputStream
					InputStream is = new ByteArrayInputStream(response
							.getBytes("utf-8"));
					DocumentBuilder builder = factory.newDocumentBuilder();
					builder.parse(is);
					is.close();
					throw new IOException(response);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Fills destination with one WebDavLocation for each href in the PROPFIND reply for this path.
	 * Each new location shares this location's client.
	 */
	protected void listChildren2(WatchableVector destination,
			BasicCancellable cancellable) {
		try {
			URI uri = new URI(client.getScheme(), null, client.getHost(), client
					.getPort(), path, null, null);
			HttpClient httpClient = getHttpClient();

			PropfindMethod method = new PropfindMethod(uri.toString(), null);

			registerMethod(method);

			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();

			if (checkStatus(status)) {
				String response = getLastReply();
				if (response != null && response.length() > 0) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setValidating(false);
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					// need to turn bytes into InputStream
					InputStream is = new ByteArrayInputStream(response
							.getBytes("utf-8"));
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(is);
					is.close();
					// Each href becomes a child by its decoded path, except the collection itself;
					// the loop variable path shadows the field.
					NodeList nodelist = doc.getElementsByTagName("D:href");
					for (int i = 0, l = nodelist.getLength(); i < l; i++) {
						Node n = nodelist.item(i);
						String path = new URI(DomUtils.getNodeValue(n)).getPath();
						// The reply also describes the listed collection itself. With field "/a",
						// an href of "/a" or "/a/" is skipped.
						if (path.equals(this.path) || path.equals(this.path + "/")) {
							continue;
						}
						destination.add(new WebDavLocation(client, path));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the other queries, failures here are rethrown unchecked, so callers see
			// errors, including status errors from checkStatus, rather than an empty list.
			throw new RuntimeException(e);
		}
	}

	public IOLocation setName(String s) throws IOException{
		try {
			String oldPath = path;
			// The new name stays in the same parent: "/a/old" with "new" gives "/a/new", and
			// "/a/old/" gives "/a/new/" through the next line.
			String newPath = cleanPath(path) + s;
			if(oldPath.endsWith("/") && !newPath.endsWith("/")) newPath = newPath+"/";
			URI fromUri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), oldPath, null, null);
			URI toUri = new URI(client.getScheme(), null, client.getHost(),
					client.getPort(), newPath, null, null);
			HttpClient httpClient = getHttpClient();
			MoveMethod method = new MoveMethod(fromUri.toString(), toUri.toString());
			registerMethod(method);
			int status = httpClient.executeMethod(method);
			logReply(method.getResponseBodyAsStream());
			method.releaseConnection();
	        // Every failure, including a status error thrown by checkStatus, is caught below and
	        // yields null rather than an exception.
	        if (checkStatus(status) == false) {
	            //error, return null
	            return null;
	        }			
			// getPath decodes the percent-encoding the URI constructor added, giving back the
			// plain path for the new location.
			newPath = toUri.getPath();
			return new WebDavLocation(client, newPath);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds a new HttpClient for each request. Its socket timeout and credentials come from the
	 * shared info, and AuthScope.ANY offers the credentials to any host, port and realm.
	 */
	private HttpClient getHttpClient() {
		HttpClient http = new HttpClient();
		http.getParams().setSoTimeout(client.getTimeout());
	    // set authentification
	    http.getState().setCredentials(AuthScope.ANY, client.getCredentials());
		return http;
	}

	/**
	 * Sets the headers that each request shares and must run before executeMethod. Basic
	 * credentials go in the Authorization header up front as well as through the client's
	 * credentials, and Content-Type is text/xml whatever the method.
	 */
	private void registerMethod(HttpMethod method) {
		method.setRequestHeader("Content-Type", "text/xml");
		method.setRequestHeader("Authorization", "Basic "
				+ client.getBasicAuthentication());
		method.setRequestHeader("Host", client.getHost());
		method.setFollowRedirects(true);
		method.setDoAuthentication(true);
	}

	/**
	 * Returns true for 2xx and 301 and throws IllegalArgumentException for every other status, so
	 * it never returns false. The message names 401 and 405 specially, and other codes get the
	 * generic text, e.g. 404 gives "Server Error: "404" Could not connect.".
	 */
	boolean checkStatus(int status) {
		if (status < 200 || status >= 300) {
			if(status == 301){
				return true;
			}
			if (status == 401) {
				throw new IllegalArgumentException("Server Error: \"" + status
						+ "\" Authorization Required.");
			}
			else if (status == 405) {
				throw new IllegalArgumentException("Server Error: \"" + status
						+ "\" Method Not Allowed.");
			}
			
			throw new IllegalArgumentException("Server Error: \"" + status
					+ "\" Could not connect.");
		}
		return true;
	}

	/**
	 * Holds a single listener. Adding one replaces the previous one, and removing clears it only
	 * if the same instance is passed.
	 */
	IOLocationListener ioListener = null;

	public void addRemoteListener(IOLocationListener ioListener) {
		this.ioListener = ioListener;
	}

	public void removeRemoteListener(IOLocationListener ioListener) {
		if (ioListener == this.ioListener)
			this.ioListener = null;
	}

	public void logCommand(String cmd) {
		if (ioListener != null)
			ioListener.logCommand(cmd);
	}

	String lastReply = "";

	/**
	 * Reads the whole body as UTF-8 into lastReply and then passes it to the listener. Because
	 * lastReply is reset first, a null body or a read error leaves an empty reply rather than the
	 * previous request's, and the parsing callers check for that.
	 */
	public void logReply(InputStream reply) {
		lastReply = "";

		if (reply == null) {
			return;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(reply, "UTF-8"));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			// readLine drops line breaks, so the lines "<a>" and "</a>" are stored as "<a></a>".
			while ((line = in.readLine()) != null)
				buffer.append(line);
			lastReply = buffer.toString();
			_logReply(lastReply);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void _logReply(String reply) {
		if (ioListener != null)
			ioListener.logReply(reply);
	}

	private String getLastReply() {
		return lastReply;
	}

	private String cleanName(String path) {
		if (path.length() <= 1)
			return path;
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		if (path.indexOf("/") > -1) {
			path = path.substring(path.lastIndexOf("/") + 1);
		}
		return path;
	}

	/**
	 * Returns the parent part ending in a slash, e.g. "/a/b/" gives "/a/", and strings of length
	 * one such as "/" come back unchanged.
	 */
	private String cleanPath(String path) {
		if (path.length() <= 1)
			return path;
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		if (path.indexOf("/") > -1) {
			path = path.substring(0, path.lastIndexOf("/") + 1);
		}
		return path;
	}

	private String cleanDirectoryPath(String p) {

		if (p.indexOf("://") != -1) {
			p = p.substring(p.indexOf("://") + 3, p.length());
			if (p.indexOf("/") != -1) {
				p = p.substring(p.indexOf("/"), p.length());
			}
		}

		if (p.startsWith(path)) {
			p = p.substring(path.length());
		}
		return p;
	}
	
	public URL getURL(){
		return null;
	}
	
	/**
	 * Unlike getParent, this cuts at the last slash without first removing a trailing one, so
	 * "/a/b" gives "/a" but "/a/b/" gives "/a/b". "/" gives "" and a path with no slash gives
	 * null.
	 */
	public String getParentPath(){
		int i = path.lastIndexOf('/');
		if(i != -1){
			return path.substring(0, i);
		}
		return null;
	}
	
	public TreePath getTreePath(boolean stringsOnly) {
        return super.getTreePath(stringsOnly);
    }

}
