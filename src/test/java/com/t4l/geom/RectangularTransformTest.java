/*
 * Checks that RectangularTransform maps one rectangle onto another and that the transform composed
 * with its inverse is the identity. It also checks that transforming points within a single array
 * reads each source point before it is overwritten.
 */
package com.t4l.geom;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectangularTransformTest {

	@Test
	public void mapsOneRectangleOntoAnotherAndBack() {
		RectangularTransform t = new RectangularTransform(new Rectangle2D.Double(0, 0, 10, 20),
				new Rectangle2D.Double(5, 5, 20, 10));
		// The corner (10, 20) of the 10 x 20 source maps to the far corner of the target: 5 + 20 =
		// 25 and 5 + 10 = 15.
		Point2D p = t.transform(new Point2D.Double(10, 20));
		assertEquals(25, p.getX(), 1e-9);
		assertEquals(15, p.getY(), 1e-9);

		RectangularTransform both = (RectangularTransform) t.clone();
		both.concatenate(t.createInverse());
		assertTrue(both.isIdentity());
	}

	@Test
	public void overlappingArraysAreReadBeforeWritten() {
		RectangularTransform t = new RectangularTransform(2, 2, 1, 1);
		float[] pts = { 1, 1, 2, 2, 0, 0 };
		// Here x maps to 2x + 1, and the output starts at index 2, over the second source point.
		// Its x must be read as 2, giving 5, and not as the already written 3, which would give 7.
		t.transform(pts, 0, pts, 2, 2);
		assertEquals(3f, pts[2], 0);
		assertEquals(5f, pts[4], 0);
	}
}
