package com.t4l.vb;

import com.t4l.swing.FeedbackPanel;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.io.InputStream;

/**
 * A document of the program's version 2.0. The layout of those files is not known here, so none
 * can be read: the constructor refuses every stream, and the callers then try the current reader
 * on the file.
 */
public class VBAnimation {

	/**
	 * @throws UnsupportedOperationException always.
	 */
	public VBAnimation(InputStream in, FeedbackPanel monitor) {
		throw new UnsupportedOperationException("Documents of version 2.0 can't be read.");
	}

	public VisualTreeAnimation convertToVisualAnimation() {
		throw new UnsupportedOperationException("Documents of version 2.0 can't be read.");
	}
}
