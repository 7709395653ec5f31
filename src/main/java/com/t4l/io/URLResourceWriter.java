/*
 * Copies a URL's contents into the stream a manager passes in, leaving that stream open.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class URLResourceWriter implements ResourceWriter
{
	URL url;

	public URLResourceWriter(URL url)
	{
		this.url = url;
	}

	public void outputResource(OutputStream out) throws IOException
	{
		// A null url fails here, not at construction.
		if (url == null) throw new IOException("The resource is missing.");
		MiscIO.writeURLToOutputStream(url, out);
	}

	public boolean isComparable()
	{
		return true;
	}
}
