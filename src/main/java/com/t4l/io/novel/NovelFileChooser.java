package com.t4l.io.novel;

import javax.swing.JFileChooser;

/**
 * The kinds of file dialog a NovelLibraryPanel can serve, with the values JFileChooser uses.
 */
public class NovelFileChooser {
	public static final int OPEN_DIALOG = JFileChooser.OPEN_DIALOG;

	public static final int SAVE_DIALOG = JFileChooser.SAVE_DIALOG;
}
