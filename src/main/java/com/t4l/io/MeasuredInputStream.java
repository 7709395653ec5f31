/*
 * Wraps a stream and keeps a running count and CRC32 of every byte read through it. Skip reads the
 * bytes instead of skipping them, so skipped bytes are measured too.
 */
package com.t4l.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Counts the bytes read through it and keeps their CRC32.
 */
public class MeasuredInputStream extends FilterInputStream
{
	long bytesRead = 0;

	CRC32 checksum = new CRC32();

	public MeasuredInputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		int b = in.read();
		if (b != -1)
		{
			bytesRead++;
			checksum.update(b);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int k = in.read(b, off, len);
		// End of stream (-1) and zero-length reads leave the count and checksum unchanged.
		if (k > 0)
		{
			bytesRead += k;
			checksum.update(b, off, k);
		}
		return k;
	}

	public long skip(long n) throws IOException
	{
		// The buffer is capped at 8192 bytes, so skipping 20000 reads 8192, 8192, then 3616.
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

	public long getBytesRead()
	{
		return bytesRead;
	}

	public Checksum getChecksum()
	{
		return checksum;
	}
}
