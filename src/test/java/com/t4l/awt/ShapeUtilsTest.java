/*
 * Checks that reversing a path flips its winding and that reversing twice gives back an equal
 * path. A rectangle is used for the winding and an open curve for the round trip.
 */
package com.t4l.awt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class ShapeUtilsTest {

	@Test
	public void reversingTurnsTheDirectionAndTwiceGivesThePathBack() {
		GeneralPath p = new GeneralPath(new Rectangle2D.Float(0, 0, 10, 5));
		assertTrue(ShapeUtils.isClockwise(p));
		GeneralPath r = ShapeUtils.reverse(p, null);
		assertFalse(ShapeUtils.isClockwise(r));
		GeneralPath curve = new GeneralPath();
		curve.moveTo(0, 0);
		curve.curveTo(1, 5, 6, 5, 8, 0);
		curve.lineTo(4, -3);
		assertTrue(ShapeUtils.shapesEqual(curve, ShapeUtils.reverse(ShapeUtils.reverse(curve, null), null)));
		// An open curve reversed once starts from its other end, so it must not equal the
		// original.
		assertFalse(ShapeUtils.shapesEqual(curve, ShapeUtils.reverse(curve, null)));
	}
}
