/*
 * Plain stand-in for the ImageBlender program's launcher of the web-site program. ImageBlender is
 * not part of this code base, so no installed web-site program is known to it.
 */
package com.t4l.ib;

public class ShareLauncher {
	/**
	 * The path of the installed web-site program, or null when none is known: always null here,
	 * so the callers take their path for a machine without it.
	 */
	public static String getShareApplicationPath(boolean includeTrial, boolean prompt) {
		return null;
	}
}
