/*
 * Exports animations through QTUtils, offering movie types only if QTMiddleMan.isQTJavaWorking()
 * is true at construction; otherwise the type list is empty and utils is never created. Each entry
 * point maps the suffixes 3gp, mp4 and dv, in any case, to 3GPP, MPG4 and DVC before calling
 * QTUtils. Other types pass through unchanged. All calls share the settings name user.choice
 * unless exportMovie is given another name.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

public class QTAnimationExporter implements AnimationExporter {

	private static final String SETTINGS_NAME = "user.choice";

	/**
	 * The field initializer runs before the constructor, which may then replace the array with an
	 * empty one.
	 */
	String[] movieTypes = createMovieTypes();

	QTUtils utils;

	private String[] createMovieTypes() {

		// On a Mac three more types are offered: mp4, 3gp and m4v.
		if (OSTricks.usingMac) {
			return new String[] { "mov", "avi", "dv", "mp4", "3gp", "m4v" };
		} else {
			return new String[] { "mov", "avi", "dv" };
		}
	}

	public QTAnimationExporter() {
		final boolean success = QTMiddleMan.isQTJavaWorking();
		if (!success) {
			movieTypes = new String[0];
		} else {
			utils = new QTUtils();
		}
	}

	public String getAtomData(String type, PreferenceManager prefs) {
		if (type.toUpperCase().equals("3GP")) {
			type = "3GPP";
		}
		if (type.toUpperCase().equals("MP4")) {
			type = "MPG4";
		}
		if (type.toUpperCase().equals("DV")) {
			type = "DVC";
		}
		return utils.getAtomData(type, SETTINGS_NAME, prefs);
	}

	public boolean isMovieTypeEditable(String type) {
		// m4v has no settings to edit; every other type can be edited.
		if (type.equalsIgnoreCase("m4v")) {
			return false;
		}
		return true;
	}

	public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
		if (type.toUpperCase().equals("3GP")) {
			type = "3GPP";
		}
		if (type.toUpperCase().equals("MP4")) {
			type = "MPG4";
		}
		if (type.toUpperCase().equals("DV")) {
			type = "DVC";
		}
		return utils.changeMovieSettings(type, SETTINGS_NAME, host, animation, prefs);
	}

	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
		if (fileType.toUpperCase().equals("3GP")) {
			fileType = "3GPP";
		}
		if (fileType.toUpperCase().equals("MP4")) {
			fileType = "MPG4";
		}
		if (fileType.toUpperCase().equals("DV")) {
			fileType = "DVC";
		}
		return utils.getDescription(fileType, SETTINGS_NAME, prefs);
	}

	public String[] getMovieTypes() {
		return movieTypes;
	}

	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest,
			PreferenceManager prefs) {
		try {
			String suffix = MiscIO.getSuffix(dest);
			if (suffix.toUpperCase().equals("3GP")) {
				suffix = "3GPP";
			}
			if (suffix.toUpperCase().equals("MP4")) {
				suffix = "MPG4";
			}
			if (suffix.toUpperCase().equals("DV")) {
				suffix = "DVC";
			}
			// A null settings name falls back to the shared user.choice settings, as the other
			// methods use.
			if (settings == null) {
				settings = SETTINGS_NAME;
			}
			return utils.exportMovie(animation, monitor, suffix, settings, false, dest, prefs);
		} catch (UserCancelledException e) {
			throw e;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}
}
