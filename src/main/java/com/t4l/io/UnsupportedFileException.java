package com.t4l.io;

/**
 * Thrown when a file can't be read as any supported type.
 */
public class UnsupportedFileException extends RuntimeException
{
	String fileName;

	public UnsupportedFileException(String message)
	{
		super(message);
	}

	public UnsupportedFileException(String message, String fileName)
	{
		super(message);
		this.fileName = fileName;
	}
}
