package com.t4l.swing.library;

import com.t4l.error.ErrorManager;
import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.P4LBrowser;

import java.io.InputStream;

/**
 * Whether the Pics4Learning image library answers; asked once, until reset.
 */
public class Pics4Learning {
	static boolean tested = false;
	static boolean available = false;

	public static boolean isTested() {
		return tested;
	}

	public static synchronized boolean isAvailable() {
		if (!tested) {
			available = false;
			try {
				InputStream in = AuthenticatingURL.create(P4LBrowser.categoryBase).openStream();
				in.close();
				available = true;
			} catch (Exception e) {
				ErrorManager.println(e);
			}
			tested = true;
		}
		return available;
	}

	/** Forgets the last test, so the library is asked again (after the proxy changed). */
	public static synchronized void reset() {
		tested = false;
		available = false;
	}
}
