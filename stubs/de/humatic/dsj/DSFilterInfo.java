/*
 * Plain stand-in for DirectShow for Java's DSFilterInfo: names a DirectShow filter, a device or
 * a file, and the format it is asked for.
 */
package de.humatic.dsj;

public class DSFilterInfo {
	String name;
	String clsid;
	int preferredFormat = -1;

	DSFilterInfo(String name, String clsid) {
		this.name = name;
		this.clsid = clsid;
	}

	/** The filter that reads or writes the file at path. */
	public static DSFilterInfo createFileInfo(String path) {
		return new DSFilterInfo(path, null);
	}

	/** The marker for a stream that is not rendered. */
	public static DSFilterInfo doNotRender() {
		return new DSFilterInfo(null, null);
	}

	public void setPreferredFormat(int format) {
		preferredFormat = format;
	}

	public String getName() {
		return name;
	}

	public String getCLSID() {
		return clsid;
	}
}
