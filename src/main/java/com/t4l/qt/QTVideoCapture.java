/*
 * Keeps a QuickTime session and one sequence grabber, both made lazily by getSetupError, which
 * therefore has to succeed before startPreviewing. Previewing runs a thread that idles the grabber
 * and notifies change listeners about fps times a second. The thread stops when previewThread no
 * longer refers to it: after stopPreviewing or dispose, or after any exception in its loop.
 */
package com.t4l.qt;

import com.t4l.animation.AbstractVideoCapture;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import quicktime.QTSession;
import quicktime.std.sg.SequenceGrabber;

/**
 * A camera through QuickTime's sequence grabber, previewing at fps images a second.
 */
public class QTVideoCapture extends AbstractVideoCapture {
	ApplicationFrame frame;
	Dimension size;
	int fps;
	SequenceGrabber grabber;
	BufferedImage image;
	/**
	 * Volatile so the preview thread sees the null written by stopPreviewing or dispose on another
	 * thread.
	 */
	volatile Thread previewThread;

	public QTVideoCapture(ApplicationFrame frame, Dimension size, int fps) {
		this.frame = frame;
		this.size = size;
		this.fps = fps;
	}

	/**
	 * Returns null when ready, otherwise the exception's message, or its toString when it has
	 * none. Later calls reuse the open session and grabber.
	 */
	public String getSetupError(Dimension d) {
		if (d != null)
			size = d;
		try {
			if (!QTSession.isInitialized())
				QTSession.open();
			if (grabber == null)
				grabber = new SequenceGrabber();
			return null;
		} catch (Exception e) {
			return e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage();
		}
	}

	/**
	 * Runs the grabber, letting it work fps times a second and telling listeners each time.
	 */
	public synchronized void startPreviewing() throws Exception {
		if (previewThread != null)
			return;
		grabber.prepare(true, false);
		previewThread = new Thread("QT Video Preview") {
			public void run() {
				// Comparing with this also ends an older thread once the field refers to a newer
				// one.
				while (previewThread == this) {
					try {
						grabber.idle();
						fireChangeListeners();
						// Integer division: fps 15 sleeps 66 ms; fps 0 or below sleeps 1000 ms.
						Thread.sleep(1000 / Math.max(1, fps));
					} catch (Exception e) {
						// Any failure, an interrupted sleep included, ends previewing.
						previewThread = null;
					}
				}
			}
		};
		previewThread.start();
	}

	public synchronized void stopPreviewing() throws Exception {
		previewThread = null;
		if (grabber != null)
			grabber.stop();
	}

	public BufferedImage getPlaythroughImage() {
		return image;
	}

	public void changeSettings(JFrame jFrame) {
		getSetupError(size);
	}

	public void dispose() {
		previewThread = null;
		try {
			if (grabber != null)
				grabber.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		grabber = null;
	}
}
