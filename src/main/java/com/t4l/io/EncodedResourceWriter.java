package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A resource that is encoded on demand (an image written as PNG, for instance). While caching is
 * active, the first encoding is kept so that comparing and then writing the resource encodes it
 * only once.
 */
public abstract class EncodedResourceWriter implements ResourceWriter
{
	private boolean cachingActive = false;

	private byte[] cache;

	public abstract void encodeResource(OutputStream out) throws IOException;

	public synchronized void setCachingActive(boolean b)
	{
		cachingActive = b;
		if (!b) cache = null;
	}

	public synchronized void outputResource(OutputStream out) throws IOException
	{
		if (!cachingActive)
		{
			encodeResource(out);
			return;
		}
		if (cache == null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			encodeResource(bytes);
			cache = bytes.toByteArray();
		}
		out.write(cache);
	}

	public boolean isComparable()
	{
		return true;
	}
}
