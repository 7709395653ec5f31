package com.t4l.swing;

import com.obberex.swing.io.FileLocation;
import com.obberex.swing.io.IOLocation;
import com.obberex.swing.io.SaveLocationPane;
import com.t4l.prefs.PreferenceManager;

import java.awt.Frame;
import java.io.File;

/**
 * A save pane that starts in the folder last saved to by the same kind of dialog.
 */
public class T4LSaveLocationPane extends SaveLocationPane {

	/**
	 * @param suffix the suffix of the file saved, or "" to save a folder or a file of any kind.
	 */
	public T4LSaveLocationPane(String suffix) {
		setSuffix(suffix);
	}

	/**
	 * Shows the pane in a dialog.
	 * @param preferenceKey names the kind of dialog; the folder saved to is remembered under it.
	 * @return the location to save to, or null if the user cancelled.
	 */
	public IOLocation showDialog(String preferenceKey, Frame parent, String title) {
		String key = preferenceKey + ".location";
		File last = PreferenceManager.roaming.getFile(key, null);
		if (last != null && last.isDirectory())
			getLocationHistory().append(new FileLocation(last));
		IOLocation loc = showDialog(parent, title);
		if (loc instanceof FileLocation) {
			File folder = ((FileLocation) loc).getFile().getParentFile();
			if (folder != null)
				PreferenceManager.roaming.setFile(key, folder);
		}
		return loc;
	}
}
