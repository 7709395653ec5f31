package com.t4l.mac.jni;

/**
 * Calls into the Mac OS X native library. The library loads when the class is first used; on
 * other systems that use throws UnsatisfiedLinkError.
 */
public class MacIO {
	static {
		System.loadLibrary("MacIO");
	}

	public static native long getDiskFreeSpace(String path);

	/**
	 * Converts a movie into an iPod-playable copy. Returns false when it could not.
	 */
	public static native boolean convertForIPod(String sourcePath, String destinationPath);
}
