/*
 * Plain stand-in for the JDIC embedded browser's utilities: the switch for debug messages.
 */
package org.jdesktop.jdic.browser.internal;

public class WebBrowserUtil {
	static boolean debug;

	public static void enableDebugMessages(boolean enable) {
		debug = enable;
	}

	/** Prints the message when debug messages are on. */
	public static void trace(String message) {
		if (debug)
			System.out.println("*** Jtrace: " + message);
	}
}
