package com.t4l.visual;

import com.t4l.visual.animation.VisualAnimationMember;

import java.io.File;

/**
 * An animated picture read from a file. Exporters treat it apart from the animation members,
 * which play movies.
 */
public abstract class VisualAnimation extends VisualMember {

	private static final long serialVersionUID = 1L;

	public static final String FILE_KEY = "animation file";

	/** Whether the file holds an animation that can be added. */
	public static boolean isSupportedAnimation(File file) {
		return file != null && VisualAnimationMember.supportsFile(file);
	}

	/** The file the animation was read from, or null. */
	public File getFile() {
		return (File) getValue(FILE_KEY);
	}
}
