package com.t4l.net;

import com.t4l.io.MiscIO;

import java.net.URL;
import java.util.Hashtable;

/**
 * A URL with a display name and the attributes a server listed beside it
 * (such as "category_name" or "draggable").
 */
public class ExtendedURL {
	URL url;
	String name;
	Hashtable attributes = new Hashtable();

	public ExtendedURL(URL url) {
		this.url = url;
	}

	public URL getURL() {
		return url;
	}

	/** The name given with setName, or null. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return MiscIO.getFileName(url);
	}

	public String getFile() {
		return url.getFile();
	}

	/** A URL with a query lists other items instead of being one. */
	public boolean isQuery() {
		return url.toString().indexOf("?") != -1;
	}

	/** Stores an attribute; a null value removes it. */
	public void put(String key, Object value) {
		if (value == null)
			attributes.remove(key);
		else
			attributes.put(key, value);
	}

	public Object get(String key) {
		return attributes.get(key);
	}

	public AuthenticatingURL getAuthenticatingURL() {
		return AuthenticatingURL.create(url);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ExtendedURL))
			return false;
		return url.toString().equals(((ExtendedURL) obj).url.toString());
	}

	public int hashCode() {
		return url.toString().hashCode();
	}

	public String toString() {
		return url.toString();
	}
}
