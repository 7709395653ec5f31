package com.t4l.animation;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * The camera on Linux. Java reaches no camera driver here, so setup reports that no camera can
 * be used and the capture panel shows that message.
 */
public class LinuxVideoCapture extends AbstractVideoCapture {
	public String getSetupError(Dimension size) {
		return "No video capture device can be used on this system.";
	}

	public void startPreviewing() throws Exception {
		throw new UnsupportedOperationException(getSetupError(null));
	}

	public void stopPreviewing() throws Exception {
		throw new UnsupportedOperationException(getSetupError(null));
	}

	public BufferedImage getPlaythroughImage() {
		return null;
	}

	public void changeSettings(JFrame jFrame) {
		throw new UnsupportedOperationException(getSetupError(null));
	}

	public void dispose() {
		listeners.clear();
	}
}
