/*
 * Supplies a file's bytes by copying the whole file to the given stream.
 */
package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class FileResourceWriter implements ResourceWriter
{
	File file;

	String err = Strings.Get("FileResourceWriter.MissingFile");

	public FileResourceWriter(File file)
	{
		this.file = file;
	}

	public FileResourceWriter(File file, String err)
	{
		this.file = file;
		this.err = err;
	}

	public File getFile()
	{
		return file;
	}

	public void outputResource(OutputStream out) throws IOException
	{
		// A missing or unreadable file raises an IOException whose message is err followed by the
		// quoted path.
		if (file.exists() && file.canRead())
		{
			MiscIO.writeFileToOutputStream(file, out);
		} else
		{
			throw new IOException(err + " \"" + file + "\"");
		}
	}

	public boolean isComparable()
	{
		return true;
	}
}
