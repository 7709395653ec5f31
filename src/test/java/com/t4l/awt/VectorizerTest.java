/*
 * Checks SimpleVectorizer, which fits a smooth curve through timed points and can write itself out
 * and read itself back. It also checks PolygonVectorizer, which joins its points with straight
 * lines into a closed shape and can be moved.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class VectorizerTest {

	@Test
	public void aSketchIsASmoothCurveThroughItsPointsAndReadsBack() throws Exception {
		SimpleVectorizer v = new SimpleVectorizer();
		v.addPoint(0, 0, 1);
		v.addPoint(10, 10, 2);
		v.addPoint(20, 0, 3);
		Shape s = v.getShape();
		double[] c = new double[6];
		PathIterator i = s.getPathIterator(null);
		// Skips the opening moveTo; the first real segment must be a cubic ending at the middle
		// point 10, 10, held in c[4] and c[5].
		i.next();
		assertEquals(PathIterator.SEG_CUBICTO, i.currentSegment(c));
		assertEquals(10, c[4], 0);
		assertEquals(10, c[5], 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		v.output(out, "");
		SimpleVectorizer read = new SimpleVectorizer(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(3, read.size());
		// The third point's time, 3, must survive the write and the read.
		assertEquals(3, read.getTimes()[2]);
		assertTrue(ShapeUtils.shapesEqual(s, read.getShape()));
	}

	@Test
	public void aPolygonIsClosedStraightLines() {
		PolygonVectorizer v = new PolygonVectorizer();
		v.addPoint(0, 0, 1);
		v.addPoint(10, 0, 2);
		v.addPoint(10, 5, 3);
		assertEquals(new Rectangle2D.Double(0, 0, 10, 5), v.getShape().getBounds2D());
		assertTrue(v.getShape().contains(8, 1));
		// Moving by 5 along x shifts point 1 from 10 to 15.
		v.translate(5, 0, false);
		assertEquals(15, v.getPoint(1).getX(), 0);
	}
}
