package com.t4l.swing.library;

import java.io.File;

/**
 * A file dragged out of the library, named as the library shows it.
 */
public class LibraryFile extends File {
	String name;

	public LibraryFile(File file, String name) {
		super(file.getPath());
		this.name = name;
	}

	public String getName() {
		if (name != null)
			return name;
		return super.getName();
	}
}
