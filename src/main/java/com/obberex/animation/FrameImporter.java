package com.obberex.animation;

import java.util.List;

/**
 * Reads the frames of an animation file.
 */
public interface FrameImporter {

	/**
	 * Reads the file and appends what it finds to toAddTo.
	 */
	public void importFrames(List toAddTo, String file) throws Exception;
}
