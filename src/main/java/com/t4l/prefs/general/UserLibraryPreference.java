/*
 * Lists the user's own folder and media-collection keys; LibraryPreference adds a check box only
 * for those the frame offers, each starting at the frame's default.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.library.LibraryPanel;

/**
 * The user's own folders and media collections.
 */
public class UserLibraryPreference extends LibraryPreference {
	public UserLibraryPreference(ApplicationFrame frame) {
		super("UserLibraryPreference.Name", frame, new String[] { LibraryPanel.KEY_MYDOCUMENTS, LibraryPanel.KEY_DESKTOP,
				LibraryPanel.KEY_MYPICTURES, LibraryPanel.KEY_MYVIDEOS, LibraryPanel.KEY_MYMUSIC, LibraryPanel.KEY_RECENT,
				LibraryPanel.KEY_IPHOTO, LibraryPanel.KEY_ITUNES });
	}
}
