/*
 * Puts a new window into camera mode on the event thread and checks that two presses of its
 * snapshot button add two frames, naming the second one Snapshot 2.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class FRCameraTest {

	/** The program's preferences, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
	}

	@Test
	public void eachCaptureInCameraModeAddsAFrame() throws Exception {
		final FRWindow[] w = new FRWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0] = new FRWindow();
				w[0].setCameraMode();
			}
		});
		final int before = w[0].visualRoot.getCanvasCount();
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w[0].snapshotButton.doClick();
				// Both presses run in one event-thread task, so the count is read after both have
				// run.
				w[0].snapshotButton.doClick();
			}
		});
		assertEquals(before + 2, w[0].visualRoot.getCanvasCount());
		// Index before + 1 is the second frame that the presses added.
		assertEquals("Snapshot 2", w[0].visualRoot.getCanvas(before + 1).getName());
	}
}
