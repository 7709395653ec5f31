package com.t4l.io;

import java.io.File;

/**
 * A File that remembers whether it exists, so that repeated checks of files on slow or network
 * drives don't touch the disk each time.
 */
public class BetterFile extends File
{
	private static final long serialVersionUID = 1L;

	private transient Boolean exists = null;

	public BetterFile(String path)
	{
		super(path);
	}

	public BetterFile(File parent, String child)
	{
		super(parent, child);
	}

	/**
	 * Returns file itself when it is already a BetterFile, and null for null.
	 */
	public static BetterFile getBetterFile(File file)
	{
		if (file == null) return null;
		if (file instanceof BetterFile) return (BetterFile) file;
		return new BetterFile(file.getPath());
	}

	public boolean exists()
	{
		return exists(false);
	}

	/**
	 * @param recheck if true the disk is asked again instead of using the remembered answer
	 */
	public boolean exists(boolean recheck)
	{
		if (recheck || exists == null) exists = Boolean.valueOf(super.exists());
		return exists.booleanValue();
	}
}
