/*
 * Offers the two network library keys as check boxes, dropping any key the frame's library does
 * not offer.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.library.LibraryPanel;

/**
 * The libraries found on the network.
 */
public class OnlineLibraryPreference extends LibraryPreference {
	public OnlineLibraryPreference(ApplicationFrame frame) {
		super("OnlineLibraryPreference.Name", frame, new String[] { LibraryPanel.KEY_PICS4LEARNING, LibraryPanel.KEY_MEDIASERVER });
	}
}
