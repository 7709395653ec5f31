package com.t4l.io;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a file can't be read because another process has locked it.
 */
public class FileLockedException extends IOException
{
	File file;

	public FileLockedException(IOException cause, File file)
	{
		super("The file \"" + file.getName() + "\" is locked by another process.", cause);
		this.file = file;
	}
}
