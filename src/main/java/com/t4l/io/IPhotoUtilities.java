package com.t4l.io;

import com.t4l.OSTricks;

import java.io.File;

/**
 * Finds the iPhoto library of the current user. The library exists only on the Mac; elsewhere
 * it is reported as absent.
 */
public class IPhotoUtilities
{
	static File albumData;

	static boolean initialized = false;

	/** Looks for the library's album data file again. */
	public static void initialize()
	{
		albumData = null;
		if (OSTricks.usingMac)
		{
			File f = new File(System.getProperty("user.home"), "Pictures" + File.separator + "iPhoto Library" + File.separator + "AlbumData.xml");
			if (f.exists() && f.canRead()) albumData = f;
		}
		initialized = true;
	}

	public static boolean isIPhotoAvailable()
	{
		if (!initialized) initialize();
		return albumData != null;
	}
}
