package com.t4l.io;

import com.t4l.SystemConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Reads a downloaded resource and keeps a copy of it on disk. Without a source stream the
 * copy is read instead. A copy is kept only once the source has been read to its end and the
 * stream closed; abort() drops a partial copy.
 */
public class CachedInputStream extends FilterInputStream
{
	File cacheFile;

	File partFile;

	OutputStream copy;

	boolean reachedEnd = false;

	public static boolean hasInputCache(URI uri)
	{
		File f = getCacheFile(uri);
		return f.exists() && f.length() > 0;
	}

	static File getCacheFile(URI uri)
	{
		String folder = SystemConfiguration.nonRoamingPreferencesFolder;
		if (folder == null) folder = System.getProperty("java.io.tmpdir");
		File dir = new File(folder, "URLCache");
		return new File(dir, DigestUtils.md5Hex(uri.toString()) + ".cache");
	}

	/**
	 * @param source the stream to read and copy, or null to read the cached copy
	 */
	public CachedInputStream(URI uri, InputStream source) throws IOException
	{
		super(source != null ? source : new FileInputStream(getCacheFile(uri)));
		if (source != null)
		{
			cacheFile = getCacheFile(uri);
			cacheFile.getParentFile().mkdirs();
			partFile = new File(cacheFile.getPath() + ".part");
			copy = new FileOutputStream(partFile);
		}
	}

	public int read() throws IOException
	{
		int b = in.read();
		if (b == -1)
			reachedEnd = true;
		else if (copy != null)
			copy.write(b);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int k = in.read(b, off, len);
		if (k == -1)
			reachedEnd = true;
		else if (copy != null)
			copy.write(b, off, k);
		return k;
	}

	public long skip(long n) throws IOException
	{
		byte[] b = new byte[(int) Math.min(n, 8192)];
		long skipped = 0;
		while (skipped < n)
		{
			int k = read(b, 0, (int) Math.min(b.length, n - skipped));
			if (k <= 0) break;
			skipped += k;
		}
		return skipped;
	}

	public boolean markSupported()
	{
		return false;
	}

	/** Closes the stream; a complete copy becomes the cache of the url. */
	public void close() throws IOException
	{
		try
		{
			in.close();
		}
		catch (IOException e)
		{
			if (copy != null)
			{
				try
				{
					copy.close();
				}
				catch (IOException ignored)
				{
				}
				copy = null;
				partFile.delete();
			}
			throw e;
		}
		if (copy != null)
		{
			copy.close();
			copy = null;
			if (reachedEnd)
			{
				cacheFile.delete();
				if (!partFile.renameTo(cacheFile)) partFile.delete();
			}
			else
				partFile.delete();
		}
	}

	/** Closes the stream and keeps no copy. */
	public void abort() throws IOException
	{
		reachedEnd = false;
		close();
	}
}
