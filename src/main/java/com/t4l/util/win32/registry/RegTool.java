package com.t4l.util.win32.registry;

/**
 * Reads and writes the Windows registry. Registry picks the first implementation that reports
 * itself available.
 */
public interface RegTool {
	public String get(String root, String path, String value) throws Exception;

	public String[] getSubkeys(String root, String path);

	public void put(String root, String path, String value, String string_value) throws Exception;

	public boolean isAvailable();

	public boolean keyExists(String root, String path) throws Exception;
}
