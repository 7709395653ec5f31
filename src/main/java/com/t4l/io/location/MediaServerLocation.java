package com.t4l.io.location;

import com.obberex.swing.BasicCancellable;
import com.obberex.swing.io.IOLocation;
import com.obberex.util.WatchableVector;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.library.MediaServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * An item or a query on the media server. A query is a read-only folder of the items it finds.
 */
public class MediaServerLocation extends VirtualFolderLocation {
	/** The templates' query while no media server is set: it lists nothing. */
	static final String NO_SERVER = "file:?root=templates";

	ExtendedURL url;

	/** The server's templates, shown under the given name. */
	public MediaServerLocation(String name) throws IOException {
		this(new ExtendedURL(new URL(MediaServer.getQueryBase("templates") == null ? NO_SERVER : MediaServer.getQueryBase("templates"))));
		url.setName(name);
	}

	public MediaServerLocation(ExtendedURL url) {
		this.url = url;
	}

	public String getName() {
		return url.getName();
	}

	public String getPath() {
		return url.getURL().toString();
	}

	public URL getURL() {
		return url.getURL();
	}

	/** A query lists items; anything else is a single item. */
	public boolean isDirectory() {
		return url.getURL().getQuery() != null;
	}

	public IOLocation getChild(String name) throws IOException {
		Vector v = MediaServer.parseURL(url.getURL(), null, null);
		for (int a = 0; a < v.size(); a++) {
			ExtendedURL e = (ExtendedURL) v.get(a);
			if (e != null && name.equals(e.getName()))
				return new MediaServerLocation(e);
		}
		throw new IOException("\"" + name + "\" was not found on the media server.");
	}

	protected void listChildren2(WatchableVector destination, BasicCancellable cancellable) {
		if (!isDirectory() || getPath().equals(NO_SERVER))
			return;
		Vector v = MediaServer.parseURL(url.getURL(), null, null);
		for (int a = 0; a < v.size(); a++) {
			if (cancellable != null && cancellable.isCancelled())
				return;
			if (v.get(a) != null)
				destination.add(new MediaServerLocation((ExtendedURL) v.get(a)));
		}
	}

	public InputStream createInputStream() throws IOException {
		if (isDirectory())
			return super.createInputStream();
		return url.getURL().openStream();
	}
}
