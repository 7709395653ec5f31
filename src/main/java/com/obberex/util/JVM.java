package com.obberex.util;

import com.t4l.OSTricks;

/**
 * Facts about the virtual machine this runs on.
 */
public class JVM {

	/** Whether this runs on Mac OS. */
	public static final boolean isMac = OSTricks.usingMac;
}
