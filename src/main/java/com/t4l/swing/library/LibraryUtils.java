package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Timer;

/**
 * Shared state of the library panels: the program's registration code, which the media server
 * queries carry, the user's activities folder, and the monitor that refreshes a panel when
 * the folder it shows changes on disk.
 */
public class LibraryUtils {
	static String regCode;

	public static MediaMonitor mediaMonitor = new MediaMonitor();

	public static void initialize(ApplicationFrame frame, String regCode) {
		LibraryUtils.regCode = regCode;
	}

	/** The user's own activities folder, made if it doesn't exist yet; null if there is none. */
	public static File getMyActivities() {
		if (SystemConfiguration.myactivities == null)
			return null;
		File f = new File(SystemConfiguration.myactivities);
		if (!f.exists())
			f.mkdirs();
		return f;
	}

	/** The platform's popup trigger, and a control-press on the Mac. */
	public static boolean isPopupTrigger(MouseEvent e) {
		if (e.isPopupTrigger())
			return true;
		return OSTricks.usingMac && e.getID() == MouseEvent.MOUSE_PRESSED && e.isControlDown();
	}

	/**
	 * Watches the folder that the latest library panel shows, and lists it again when files are
	 * added to it or taken from it.
	 */
	public static class MediaMonitor implements ActionListener {
		LibraryPanel panel;
		File folder;
		long lastModified;
		Timer timer = new Timer(5000, this);

		public void setLibraryPanel(LibraryPanel panel) {
			this.panel = panel;
			folder = null;
			if (!timer.isRunning())
				timer.start();
		}

		public void actionPerformed(ActionEvent e) {
			if (panel == null)
				return;
			Object d = panel.getCurrentDirectory();
			File f = (d instanceof FileLibraryObject) ? ((FileLibraryObject) d).getFile() : null;
			if (f == null || !f.equals(folder)) {
				folder = f;
				lastModified = (f == null) ? 0 : f.lastModified();
				return;
			}
			long m = f.lastModified();
			if (m != lastModified) {
				lastModified = m;
				panel.refresh();
			}
		}
	}
}
