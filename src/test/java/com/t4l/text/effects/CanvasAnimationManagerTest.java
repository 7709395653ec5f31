/*
 * Checks the transform that CanvasAnimationManager gives for a canvas zoom at a progress from 0 to
 * 1, with a target rectangle on a 400 x 300 canvas. Zooming out is expected to equal zooming in at
 * one minus the progress. An unknown effect name is expected to give the identity.
 */
package com.t4l.text.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class CanvasAnimationManagerTest {
	/**
	 * The target runs from 100,50 to 300,200, which is half the canvas in each direction.
	 */
	Rectangle2D target = new Rectangle2D.Double(100, 50, 200, 150);

	@Test
	public void zoomInEndsWithTheTargetFillingTheCanvas() {
		assertTrue(CanvasAnimationManager.getTransform(BasicCanvasEffects.ZOOM, BasicCanvasEffects.IN, target, 400, 300, 0).isIdentity());
		Point2D corner = CanvasAnimationManager.getTransform(BasicCanvasEffects.ZOOM, BasicCanvasEffects.IN, target, 400, 300, 1)
				.transform(new Point2D.Double(300, 200), null);
		assertEquals(400, corner.getX(), 1e-9);
		assertEquals(300, corner.getY(), 1e-9);
	}

	@Test
	public void zoomOutPlaysTheZoomInBackwards() {
		// Zooming in at .25 must equal zooming out at .75.
		assertEquals(CanvasAnimationManager.getTransform(BasicCanvasEffects.ZOOM, BasicCanvasEffects.IN, target, 400, 300, .25f),
				CanvasAnimationManager.getTransform(BasicCanvasEffects.ZOOM, BasicCanvasEffects.OUT, target, 400, 300, .75f));
		assertTrue(CanvasAnimationManager.getTransform("unknown", null, target, 400, 300, .5f).isIdentity());
	}
}
