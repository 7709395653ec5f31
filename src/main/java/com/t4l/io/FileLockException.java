package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;

/**
 * Thrown when a document can't be saved because its file is locked or can't be replaced.
 */
public class FileLockException extends RuntimeException
{
	File file;

	public FileLockException(File file)
	{
		this(file, Strings.Get("FileLockException.Message", file.getName()));
	}

	public FileLockException(File file, String message)
	{
		super(message);
		this.file = file;
	}
}
