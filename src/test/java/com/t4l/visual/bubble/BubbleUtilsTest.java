package com.t4l.visual.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class BubbleUtilsTest {

	@Test
	public void ellipseEnclosesTheTextAndIsPlottedEvenly() {
		Rectangle2D text = new Rectangle2D.Double(0, 0, 200, 100);
		Ellipse2D e = BubbleUtils.inscribeEllipse(text);
		assertTrue(e.contains(text.getX() + 1, text.getY() + 1));
		assertTrue(e.contains(text.getMaxX() - 1, text.getMaxY() - 1));

		Point2D[] p = BubbleUtils.plotPoints(e, 50);
		// the perimeter is about 710: a point every 50 along it, and the last one closing the loop
		assertEquals(15, p.length);
		for (int i = 1; i < p.length - 1; i++) {
			assertEquals(50, p[i].distance(p[i - 1]), 2.5);
		}
	}

	@Test
	public void perpendicularPointLiesBesideTheMiddleOfTheLine() {
		Point2D p = BubbleUtils.perpindicularPoint(new Point2D.Double(0, 0), new Point2D.Double(10, 0), 5);
		// heading right with y down, the point is above the middle
		assertEquals(5, p.getX(), 1e-9);
		assertEquals(-5, p.getY(), 1e-9);
		Point2D q = BubbleUtils.interpolatePoint(new Point2D.Double(0, 0), new Point2D.Double(10, 20), 0.25);
		assertEquals(2.5, q.getX(), 1e-9);
		assertEquals(5, q.getY(), 1e-9);
	}
}
