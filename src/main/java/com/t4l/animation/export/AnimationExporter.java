package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

/**
 * Writes animations as files of some types (movie, GIF, Flash...).
 */
public interface AnimationExporter {
	/** The file suffixes this exporter writes. */
	public String[] getMovieTypes();

	public boolean isMovieTypeEditable(String type);

	/**
	 * Shows the settings of a type; true when they may have changed.
	 */
	public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs);

	/**
	 * {video description, audio description, size or null} of a type with the current settings.
	 */
	public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs);

	/**
	 * Writes the animation to dest, returning the file written (null when nothing was).
	 */
	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest,
			PreferenceManager prefs);
}
