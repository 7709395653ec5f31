package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class StrokesTest {
	static final Line2D LINE = new Line2D.Double(0, 0, 100, 0);

	@Test
	public void aWaveSwingsByItsAmplitude() {
		WaveStroke w = new WaveStroke(2f, 20f, 5f);
		Rectangle2D r = w.createStrokedShape(LINE).getBounds2D();
		// Amplitude 5 plus half the stroke width of 2 gives 6 on either side of the line.
		assertEquals(-6, r.getMinY(), 0.2);
		assertEquals(6, r.getMaxY(), 0.2);
		Shape before = w.createStrokedShape(LINE);
		w.flipPhase();
		// Flipping the phase mirrors the wave, so the point 5, -4.5 must change from inside to
		// outside or the other way.
		assertFalse(before.contains(5, -4.5) == w.createStrokedShape(LINE).contains(5, -4.5));
	}

	@Test
	public void aCalligraphyNibIsThinAlongItsAngle() {
		Rectangle2D along = new CalligraphyStroke(10, 0).createStrokedShape(LINE).getBounds2D();
		Rectangle2D across = new CalligraphyStroke(10, (float) (Math.PI / 2)).createStrokedShape(LINE).getBounds2D();
		// A flat nib at angle 0 drawn along a horizontal line has no height; turned 90 degrees it
		// is as tall as its width of 10.
		assertEquals(0, along.getHeight(), 0.01);
		assertEquals(10, across.getHeight(), 0.01);
	}

	@Test
	public void arrowHeadsGoOnTheChosenEnds() {
		Shape end = new ArrowStroke(ArrowStroke.ARROW_END, new BasicStroke(2)).createStrokedShape(LINE);
		// The 2-wide base stroke reaches only 1 below the line, so containing 96, 1.5 shows the
		// head at the end; 4, 1.5 near the start stays outside until ARROW_BOTH is used.
		assertTrue(end.contains(96, 1.5));
		assertFalse(end.contains(4, 1.5));
		ArrowStroke both = new ArrowStroke(2, ArrowStroke.ARROW_BOTH);
		assertTrue(both.createStrokedShape(LINE).contains(4, 1.5));
		assertEquals(2, both.cloneStroke().getLineWidth(), 0);
	}
}
