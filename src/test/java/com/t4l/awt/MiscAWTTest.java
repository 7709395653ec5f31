/*
 * Exercises MiscAWT helpers: shape text round trips, image caching, tight shape bounds and
 * rectangle rounding, moving paints, hex colors and direction snapping.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

public class MiscAWTTest {

	@Test
	public void shapeTextReadsBackTheSamePath() {
		GeneralPath p = new GeneralPath();
		p.moveTo(1, 2);
		p.lineTo(10.5f, 2);
		p.quadTo(12, 4, 10, 8);
		p.curveTo(8, 9, 3, 9, 1, 2);
		p.closePath();
		// The path has a single closePath, so its text must hold exactly one z. Splitting with
		// limit -1 keeps trailing empty pieces, so the piece count minus one is the count of z.
		String s = MiscAWT.toString(p);
		assertTrue(ShapeUtils.shapesEqual(p, MiscAWT.inputShape(s)));
		// the path controls drop every "z" to leave a path open
		assertEquals(1, s.split("z", -1).length - 1);
	}

	@Test
	public void cachedImagesReadBackWithTheirPixels() throws Exception {
		BufferedImage bi = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(2, 1, 0x80ff0000);
		// The image is cached under 7. With a null destination, uncache builds a new image on each
		// call; with a destination given, it fills that image and returns it.
		File f = MiscAWT.cache(7L, bi);
		BufferedImage first = MiscAWT.uncache(null, f, "key");
		BufferedImage second = MiscAWT.uncache(null, f, "key");
		assertEquals(0x80ff0000, first.getRGB(2, 1));
		assertNotSame(first, second);
		BufferedImage dest = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		assertSame(dest, MiscAWT.uncache(dest, f, null));
		assertEquals(0x80ff0000, dest.getRGB(2, 1));
	}

	@Test
	public void boundsAreTightAndEmptyShapesHaveNone() {
		GeneralPath p = new GeneralPath();
		p.moveTo(0, 0);
		p.quadTo(50, 100, 100, 0);
		// The quadratic's control point sits at y 100, but the curve itself peaks halfway, at 50.
		// Shifted by 5 that gives 55, so the bounds follow the curve, not its control points.
		Rectangle2D r = MiscAWT.getBounds(p, AffineTransform.getTranslateInstance(5, 5), null);
		assertEquals(55, r.getMaxY(), 0.1);
		// With true, the spans 0.2 to 1.2 and 0.7 to 1.7 both round out to 0 to 2, and the result
		// is a plain Rectangle.
		assertEquals(Rectangle.class, MiscAWT.round(new Rectangle2D.Double(0.2, 0.7, 1, 1), true).getClass());
		assertEquals(new Rectangle(0, 0, 2, 2), MiscAWT.round(new Rectangle2D.Double(0.2, 0.7, 1, 1), true));
		// A lone moveTo encloses nothing, so getBounds throws EmptyShapeException and isEmpty
		// agrees.
		GeneralPath empty = new GeneralPath();
		empty.moveTo(3, 3);
		try {
			MiscAWT.getBounds(empty, null, null);
			fail();
		} catch (EmptyShapeException e) {
			assertTrue(MiscAWT.isEmpty(empty));
		}
	}

	@Test
	public void movedPaintsAreNewObjectsButColorsStay() {
		Paint c = Color.red;
		// A plain Color comes back as the same object, while a gradient comes back as a copy with
		// the move added to its transform.
		assertSame(c, MiscAWT.translate(c, 5, 5));
		CircularGradientPaintExt g = new CircularGradientPaintExt(new Point2D.Double(0, 0), new Point2D.Double(10, 0),
				new Color[] { Color.red, Color.blue }, new float[] { 1 });
		CircularGradientPaintExt moved = (CircularGradientPaintExt) MiscAWT.translate(g, 5, 0);
		assertNotSame(g, moved);
		assertEquals(5, moved.getTransform().getTranslateX(), 0);
		// 255, 128 and 0 become two hex digits each: FF, 80, 00.
		assertEquals("FF8000", MiscAWT.RGBtoHex(new Color(255, 128, 0)));
	}

	@Test
	public void snappingKeepsThePointOnTheDirection() {
		Point2D p = new Point2D.Double(10, 3);
		// Snapping to 90 degrees from the origin keeps only the y part, so 10, 3 becomes 0, 3.
		MiscAWT.snapPointToDirection(new Point2D.Double(0, 0), p, Math.PI / 2);
		assertEquals(0, p.getX(), 1e-9);
		assertEquals(3, p.getY(), 1e-9);
	}
}
