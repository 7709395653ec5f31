package com.t4l.swing.library;

import java.io.File;

/**
 * An album of a media library (an iPhoto album or an iTunes playlist) seen as a folder: it
 * lists the album's files in the album's order, and names each file as the album does.
 */
public class IPhotoAlbumFile extends File {
	String albumName;
	File[] files;
	String[] names;

	/**
	 * @param library the file the library keeps its albums in
	 * @param names the name of each file in the album, or null where it has none
	 */
	public IPhotoAlbumFile(File library, String albumName, File[] files, String[] names) {
		super(library, albumName);
		this.albumName = albumName;
		this.files = files;
		this.names = names;
	}

	public String getName() {
		return albumName;
	}

	/** The name the album gives the file, or the file's own name. */
	public String getName(File file) {
		for (int i = 0; i < files.length; i++) {
			if (files[i].equals(file) && names[i] != null)
				return names[i];
		}
		return file.getName();
	}

	public boolean exists() {
		return true;
	}

	public boolean isDirectory() {
		return true;
	}

	public boolean isFile() {
		return false;
	}

	public boolean isHidden() {
		return false;
	}

	public File[] listFiles() {
		return files.clone();
	}

	public String[] list() {
		String[] s = new String[files.length];
		for (int i = 0; i < s.length; i++)
			s[i] = files[i].getName();
		return s;
	}
}
