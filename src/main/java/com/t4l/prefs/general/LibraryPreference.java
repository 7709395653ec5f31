package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.PreferenceGroup;

/**
 * Which folders the media library shows. Each is a boolean preference named by its library key,
 * and starts at the frame's default for it. Keys the frame does not offer are left out.
 */
abstract class LibraryPreference extends KeyedPreference {
	LibraryPreference(String nameKey, ApplicationFrame frame, String[] keys) {
		super(nameKey, PreferenceGroup.LIBRARY_GROUP);
		String[] offered = frame.getMediaLibraryKeys();
		for (int i = 0; i < keys.length; i++) {
			boolean ok = offered == null;
			for (int j = 0; offered != null && j < offered.length; j++)
				ok = ok || offered[j].equals(keys[i]);
			if (ok)
				addCheckBox(keys[i], keys[i], frame.getMediaLibraryDefaultState(keys[i]));
		}
		finishPanel();
	}
}
