package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

/**
 * One movie system (QuickTime, DirectShow, ...) that can read movie files as frames and export
 * animations as movies. Constructors throw a RuntimeException when the system is not usable.
 */
public interface MovieToolkit {
	/**
	 * Shows the settings of a movie type; returns true when the stored settings changed.
	 */
	public boolean changeMovieSettings(String movieOutputFormatType, String settings, Frame modalFocus,
			Animation animation, PreferenceManager systemPrefs);

	/**
	 * Writes the animation to destFile as a movie of the given type, returning the file written.
	 */
	public File exportMovie(Animation animation, FeedbackMonitor feedBack, String fileTypeString, String settings,
			boolean changeSettings, File destFile, PreferenceManager systemPrefs);

	/**
	 * Returns an importer for the frames of the file, or null when it cannot be read.
	 */
	public FrameImporter getFrameImporter(File file);

	/**
	 * File suffixes (without the dot) this toolkit reads.
	 */
	public String[] getReadableFileTypes();

	/**
	 * File suffixes this toolkit writes, or null.
	 */
	public String[] getWriteableFileTypes();

	public void shutdown();
}
