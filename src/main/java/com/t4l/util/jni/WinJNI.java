package com.t4l.util.jni;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

/**
 * Calls into the Windows native library (registry, shell, proxy detection, webcam). The library
 * loads when the class is first used; where it is missing (any other system) the first use throws
 * UnsatisfiedLinkError, and callers take their non-native paths.
 */
public class WinJNI {
	static {
		System.loadLibrary("WinJNI");
	}

	public static native String getRegistry(String root, String path, String value);

	public native String[] getSubkeys(String root, String path);

	public native boolean keyExists(String root, String path);

	public native void putRegistry(String root, String path, String value, String stringValue);

	public static native Properties getHTTPProxyForURL(String url, String pacURL, boolean autoFindConfigURL, boolean autoDetect);

	public static native Properties getFTPProxyForURL(String url, String pacURL, boolean autoFindConfigURL, boolean autoDetect);

	public static native Properties getSOCKSProxyForURL(String url, String pacURL, boolean autoFindConfigURL, boolean autoDetect);

	public static native void addToRecentFiles(String path);

	public static native boolean launchProcess(File file, String arguments);

	public static native long getDiskFreeSpace(String path);

	public static native BufferedImage getIcon(File file);

	public static native int getImageWidth();

	public static native int getImageHeight();

	public static native int openWebcam();

	public static native void closeWebcam();

	/**
	 * Blocks for the next frame and fills the array with its RGB bytes. Returns 0 on success.
	 */
	public static native int readWebcamFrame(byte[] rgb);

	public static native void showVideoSourceDialog();
}
