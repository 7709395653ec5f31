package com.t4l.io.remote.webdav;

import com.t4l.io.remote.RemoteFile;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A file or directory of a WebDAV server, known by its path. WebDAV listings carry no sizes.
 */
public class WebDavRemoteFile implements RemoteFile {
	String path;
	boolean directory;

	public WebDavRemoteFile(String path, boolean directory) {
		this.path = path;
		this.directory = directory;
	}

	public boolean isFile() {
		return !directory;
	}

	public boolean isDirectory() {
		return directory;
	}

	public Icon getIcon() {
		return UIManager.getIcon(directory ? "FileView.directoryIcon" : "FileView.fileIcon");
	}

	public String getPath() {
		return path;
	}

	/** The last element of the path; a directory's keeps its trailing "/". */
	public String getName() {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		String name = p.substring(p.lastIndexOf('/') + 1);
		return path.endsWith("/") ? name + "/" : name;
	}

	/** Unknown: always -1. */
	public long getSize() {
		return -1;
	}

	public String toString() {
		return path;
	}
}
