/*
 * Fronts one platform video capture that several users share, and creates that capture on the
 * first getSetupError call. share counts the users, and dispose releases the underlying capture
 * only when that count reaches zero. stopPreviewing leaves the preview running while more than one
 * user remains. Every other method forwards to the underlying capture; while no capture exists, it
 * answers null, does nothing, or falls back to Object's behaviour.
 */
package com.t4l.animation;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class SharedVideoCapture extends AbstractVideoCapture {
	AbstractVideoCapture capture;
	ApplicationFrame frame;
	
	public SharedVideoCapture(ApplicationFrame frame) {
		this.frame = frame;
	}
	
	/**
	 * Number of users; share() raises it and dispose lowers it.
	 */
	int share = 0;
	public void share() {
		share++;
	}
	
	/**
	 * Returns before touching the count while no capture exists, so calling dispose without a
	 * capture leaves the count unchanged.
	 */
	public void dispose() {
		//This class is shared, so it is handled differently from others.
		if (capture == null) { return; }
		
		share--;
		if (share == 0) {
			capture.dispose();
			capture = null;
		}
	}

	public BufferedImage getPlaythroughImage() {
		if (capture == null) { return null; }
		return capture.getPlaythroughImage();
	}

	String lastError = null;
	
	/**
	 * Linux uses LinuxVideoCapture. Windows tries WindowsVideoCapture first and falls back to
	 * QuickTime capture if that reports an error and QTJava works; other systems go straight to
	 * the QuickTime check. A capture with a setup error is dropped so the next call tries again,
	 * while a working capture makes later calls return the cached null at once.
	 */
	public String getSetupError(Dimension size) {
		if (capture == null) {
			boolean tested = false;
			if (OSTricks.usingLinux) {
				capture = new LinuxVideoCapture();
			}
			else {
				if (OSTricks.usingWindows) {
					capture = new WindowsVideoCapture();
					lastError = capture.getSetupError(size);
					// Marks the Windows capture as already checked so it is not checked twice;
					// creating the QuickTime capture clears the mark so that capture gets checked
					// below.
					tested = true;
				}
				if (capture == null || lastError != null) {
					if (QTMiddleMan.isQTJavaWorking()) {
						capture = new QTVideoCapture(frame, size, 10);
						tested = false;
					}
				}
			}
			
			if (!tested) lastError = capture.getSetupError(size);
			if (lastError != null) capture = null;
		}
		return lastError;
	}

	public synchronized void startPreviewing() throws Exception {
		if (capture == null) { return; }
		capture.startPreviewing();
	}

	public void stopPreviewing() throws Exception {
		if (capture == null) { return; }
		// Only the last remaining user actually stops the preview.
		if (share <= 1) {
			capture.stopPreviewing();
		}
	}
	public void addChangeListener(javax.swing.event.ChangeListener l) {
		if (capture != null) { capture.addChangeListener(l); }
	}
	public boolean equals(Object obj) {
		if (capture == null) { return super.equals(obj); }
		return capture.equals(obj);
	}
	public JPanel getControls() {
		if (capture == null) { return null; }
		return capture.getControls();
	}
	public BufferedImage getSnapshotImage() {
		if (capture == null) { return null; }
		return capture.getSnapshotImage();
	}
	public int hashCode() {
		if (capture == null) { return super.hashCode(); }
		return capture.hashCode();
	}
	public void removeChangeListener(javax.swing.event.ChangeListener l) {
		if (capture != null) { capture.removeChangeListener(l); }
	}
	public String toString() {
		if (capture == null) { return super.toString(); }
		return capture.toString();
	}
	public void updateControls() {
		if (capture == null) { return; }
		capture.updateControls();
	}
	public void changeSettings(JFrame jFrame) {
		if (capture == null) { return; }
		capture.changeSettings(jFrame);
	}
}
