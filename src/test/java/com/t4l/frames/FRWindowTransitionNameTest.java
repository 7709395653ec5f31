/*
 * Checks that adding a library transition to a fresh window makes a transition frame named after
 * the transition. The window comes from FRWindowDocumentTest.newWindow, and the change runs
 * through FRWindowDocumentTest.edit after Frames is loaded once for the class.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import com.t4l.transition.BricTransitionRenderer;
import com.t4l.visual.TransitionCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FRWindowTransitionNameTest {

	@BeforeClass
	public static void startFrames() throws Exception {
		// Loading Frames runs its static initialization before any window is built.
		Class.forName("com.t4l.frames.Frames");
	}

	/** A transition added from the library makes a frame that carries the transition's name. */
	@Test(timeout = 60000)
	public void aTransitionFrameIsNamedAfterItsTransition() throws Exception {
		final FRWindow w = FRWindowDocumentTest.newWindow();
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				w.addTransition(BricTransitionRenderer.BLINDS_2, BricTransitionRenderer.BLINDS_2.getDefaultOption());
			}
		});
		// The new transition frame is read as child 1 of the visual root.
		TransitionCanvas frame = (TransitionCanvas) w.visualRoot.getChildAt(1);
		assertEquals("Blinds", frame.getName());
	}
}
