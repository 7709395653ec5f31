package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects text and writes it to a file every few entries. The file is opened by its path for
 * each save, so it may be renamed or replaced between saves.
 */
public class FileLogger
{
	File file;

	/** Whether the file's earlier contents are kept. If not, the first save empties it. */
	boolean append;

	/** Entries collected between saves. */
	int frequency;

	int unsaved = 0;

	StringBuffer buffer = new StringBuffer();

	public FileLogger(File file, boolean append) throws IOException
	{
		this(file, append, 1);
	}

	public FileLogger(File file, boolean append, int frequency) throws IOException
	{
		if (file == null) throw new IOException("No log file was given.");
		this.file = file;
		this.append = append;
		this.frequency = frequency;
	}

	public synchronized void setLoggingFrequency(int frequency)
	{
		this.frequency = frequency;
		if (unsaved >= frequency) saveLog();
	}

	public synchronized void print(Object obj)
	{
		buffer.append(String.valueOf(obj));
		entryAdded();
	}

	public synchronized void println(Object obj)
	{
		buffer.append(String.valueOf(obj)).append(System.getProperty("line.separator"));
		entryAdded();
	}

	private void entryAdded()
	{
		unsaved++;
		if (unsaved >= frequency) saveLog();
	}

	/**
	 * Writes what was collected since the last save.
	 */
	public synchronized void saveLog()
	{
		try
		{
			OutputStream out = new FileOutputStream(file, append);
			try
			{
				out.write(buffer.toString().getBytes());
			}
			finally
			{
				out.close();
			}
			append = true;
			buffer.setLength(0);
			unsaved = 0;
		}
		catch (IOException e)
		{
			// The text stays collected and is tried again at the next save. Nothing is printed,
			// since the session log may be the one that echoes the error streams.
		}
	}
}
