package com.t4l.io.remote.ftp;

import com.t4l.io.remote.RemoteFile;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A file or directory of an FTP server, as a commons-net FTPFile and the path it was found at.
 */
public class FTPCommonsRemoteFile implements RemoteFile {
	FTPFile file;
	String path;

	public FTPCommonsRemoteFile(FTPFile file, String path) {
		this.file = file;
		this.path = path;
	}

	/** A file of the given path, which is a directory if so marked. */
	public static FTPCommonsRemoteFile createFTPFile(String path, boolean directory) {
		FTPFile f = new FTPFile();
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		f.setName(p.substring(p.lastIndexOf('/') + 1));
		f.setType(directory ? FTPFile.DIRECTORY_TYPE : FTPFile.FILE_TYPE);
		return new FTPCommonsRemoteFile(f, path);
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public Icon getIcon() {
		return UIManager.getIcon(isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return file.getName();
	}

	public long getSize() {
		return file.getSize();
	}

	public String toString() {
		return path;
	}
}
