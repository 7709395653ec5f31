package com.t4l.io;

import com.t4l.OSTricks;

import java.io.File;

/**
 * Finds the iTunes library of the current user. The library is looked for only on the Mac and
 * Windows; elsewhere it is reported as absent.
 */
public class ITunesUtilities
{
	static File libraryFile;

	static boolean initialized = false;

	/** Looks for the library's XML file again. */
	public static void initialize()
	{
		libraryFile = null;
		if (OSTricks.usingMac || OSTricks.usingWindows)
		{
			File folder = new File(System.getProperty("user.home"), (OSTricks.usingMac ? "Music" : "My Documents" + File.separator + "My Music") + File.separator + "iTunes");
			String[] names = { "iTunes Music Library.xml", "iTunes Library.xml" };
			for (int i = 0; i < names.length && libraryFile == null; i++)
			{
				File f = new File(folder, names[i]);
				if (f.exists() && f.canRead()) libraryFile = f;
			}
		}
		initialized = true;
	}

	public static boolean isITunesAvailable()
	{
		if (!initialized) initialize();
		return libraryFile != null;
	}
}
