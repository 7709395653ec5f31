package com.t4l.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Passes everything on to another stream and keeps the CRC32 of what went through.
 */
public class CRC32OutputStream extends FilterOutputStream
{
	CRC32 checksum = new CRC32();

	public CRC32OutputStream(OutputStream out)
	{
		super(out);
	}

	public void write(int b) throws IOException
	{
		out.write(b);
		checksum.update(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		checksum.update(b, off, len);
	}

	public long getChecksum()
	{
		return checksum.getValue();
	}
}
