package com.t4l.doc;

import java.io.File;

/**
 * Opens documents handed over by the system, a menu or a launch.
 */
public interface DocumentOpener {
	/**
	 * File names that are never opened as documents.
	 */
	public static final String[] ignorableNames = new String[] { ".DS_Store", "Thumbs.db", "desktop.ini", "Icon\r" };

	/**
	 * @param file the file to open; may be null when the program is launched without one
	 */
	public void openDocument(File file);
}
