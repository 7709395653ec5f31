/*
 * Lists the media library folders bundled with the program, from animations to tutorials;
 * LibraryPreference keeps only the keys the frame offers and takes each check box's default from
 * the frame.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.library.LibraryPanel;

/**
 * The media that came with the program.
 */
public class ApplicationLibraryPreference extends LibraryPreference {
	public ApplicationLibraryPreference(ApplicationFrame frame) {
		super("ApplicationLibraryPreference.Name", frame, new String[] { LibraryPanel.KEY_ANIMATIONS, LibraryPanel.KEY_BUTTONS,
				LibraryPanel.KEY_CLIPART, LibraryPanel.KEY_PHOTOS, LibraryPanel.KEY_SOUNDS, LibraryPanel.KEY_MUSIC,
				LibraryPanel.KEY_BACKGROUNDS, LibraryPanel.KEY_TRANSITIONS, LibraryPanel.KEY_TEMPLATES, LibraryPanel.KEY_ACTIVITIES,
				LibraryPanel.KEY_TUTORIALS });
	}
}
