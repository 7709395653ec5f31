package com.t4l.animation;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A camera. Change listeners hear each new playthrough image.
 */
public abstract class AbstractVideoCapture {
	Vector listeners = new Vector();

	/**
	 * Prepares the camera for images of about this size; null on success, else a message saying
	 * what is wrong.
	 */
	public abstract String getSetupError(Dimension size);

	public abstract void startPreviewing() throws Exception;

	public abstract void stopPreviewing() throws Exception;

	/** The latest image from the camera, or null. */
	public abstract BufferedImage getPlaythroughImage();

	/** Shows the camera's settings. */
	public abstract void changeSettings(JFrame jFrame);

	public abstract void dispose();

	/**
	 * The image a snapshot keeps: the latest playthrough image.
	 */
	public BufferedImage getSnapshotImage() {
		return getPlaythroughImage();
	}

	/**
	 * The camera's own controls, or null when it has none.
	 */
	public JPanel getControls() {
		return null;
	}

	/**
	 * Brings the controls of getControls() up to date; a capture without controls has nothing to
	 * do.
	 */
	public void updateControls() {
	}

	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < listeners.size(); i++) {
			((ChangeListener) listeners.get(i)).stateChanged(e);
		}
	}
}
