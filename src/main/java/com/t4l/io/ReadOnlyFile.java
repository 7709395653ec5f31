package com.t4l.io;

import java.io.File;

/**
 * A file the program may read but must not change, such as a camera capture.
 */
public class ReadOnlyFile extends File
{
	private static final long serialVersionUID = 1L;

	public ReadOnlyFile(String path)
	{
		super(path);
	}

	public boolean canWrite()
	{
		return false;
	}
}
