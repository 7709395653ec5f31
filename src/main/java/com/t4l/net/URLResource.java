package com.t4l.net;

import com.t4l.io.MiscIO;

import java.net.URL;

/**
 * A document value that stands for the data at a URL; when the document is saved the data is
 * stored with it as a resource under this name.
 */
public class URLResource {
	URL url;
	String name;

	public URLResource(URL url) {
		this(url, MiscIO.getFileName(url));
	}

	public URLResource(URL url, String name) {
		this.url = url;
		this.name = name;
	}

	public URL getURL() {
		return url;
	}

	public String getName() {
		return name;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof URLResource))
			return false;
		return url.toString().equals(((URLResource) obj).url.toString());
	}

	public int hashCode() {
		return url.toString().hashCode();
	}
}
