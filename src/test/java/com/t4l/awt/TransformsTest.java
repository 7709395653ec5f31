/*
 * Checks transforms built from points: a three-point affine map, a perspective Transform and its
 * inverse, and RectangleReader. RectangleReader returns a rectangle only when the shape stays an
 * upright rectangle.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.media.jai.PerspectiveTransform;

import com.obberex.geom.RectangleReader;

import org.junit.Test;

public class TransformsTest {

	@Test
	public void threePointsFixTheTransform() {
		// the points ImageUtilities flips images with: old corners first, then new ones
		AffineTransform t = AffineTransformUtils.createTransform(new Point2D.Double(0, 0), new Point2D.Double(40, 0),
				new Point2D.Double(0, 30), new Point2D.Double(40, 0), new Point2D.Double(0, 0), new Point2D.Double(40, 30));
		// The map swaps the two x ends, so x becomes 40 - x while y stays: 10, 5 goes to 30, 5.
		Point2D p = t.transform(new Point2D.Double(10, 5), null);
		assertEquals(30, p.getX(), 1e-9);
		assertEquals(5, p.getY(), 1e-9);
	}

	@Test
	public void aPerspectiveCropUndoesItself() throws Exception {
		PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(0, 0, 100, 0, 0, 100, 100, 100, 10, 5, 90, 0, 0, 100, 100, 90);
		Transform t = new Transform(pt);
		Point2D p = t.transform(new Point2D.Double(30, 70), null);
		// Mapping 30, 70 through the quad-to-quad perspective and then through its inverse must
		// land within 1e-6 of the start.
		Point2D back = t.createInverse().transform(p, null);
		assertEquals(30, back.getX(), 1e-6);
		assertEquals(70, back.getY(), 1e-6);
	}

	@Test
	public void onlyUprightRectanglesReadAsRectangles() {
		Rectangle2D r = new Rectangle2D.Double(1, 2, 3, 4);
		// Scaling by 2 keeps the rectangle upright and doubles every value; a rotation, or a shape
		// that is an ellipse, gives null.
		assertEquals(new Rectangle2D.Double(2, 4, 6, 8), RectangleReader.convert(r, AffineTransform.getScaleInstance(2, 2)));
		assertNull(RectangleReader.convert(r, AffineTransform.getRotateInstance(0.3)));
		assertNull(RectangleReader.convert(new Ellipse2D.Double(0, 0, 5, 5)));
	}
}
