package com.obberex.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/** Recognizes shapes that are upright rectangles. */
public class RectangleReader {

	public static Rectangle2D convert(Shape s) {
		return convert(s, null);
	}

	/**
	 * The rectangle that the shape is after the transform, when it is one upright rectangle (four
	 * corners, each edge horizontal or vertical); otherwise null.
	 */
	public static Rectangle2D convert(Shape s, AffineTransform t) {
		if (s == null) return null;
		double[] x = new double[5], y = new double[5];
		int n = 0;
		double[] c = new double[6];
		for (PathIterator i = s.getPathIterator(t); !i.isDone(); i.next()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_CLOSE) continue;
			if (k == PathIterator.SEG_MOVETO && n > 0) return null;
			if (k != PathIterator.SEG_MOVETO && k != PathIterator.SEG_LINETO) return null;
			if (n == 5) return null;
			x[n] = c[0];
			y[n] = c[1];
			n++;
		}
		// a closing point back on the first corner is dropped
		if (n == 5 && x[4] == x[0] && y[4] == y[0]) n = 4;
		if (n != 4) return null;
		for (int a = 0; a < 4; a++) {
			int b = (a + 1) % 4;
			if (x[a] != x[b] && y[a] != y[b]) return null;
		}
		Rectangle2D r = new Rectangle2D.Double(x[0], y[0], 0, 0);
		for (int a = 1; a < 4; a++) {
			r.add(x[a], y[a]);
		}
		if (r.getWidth() == 0 || r.getHeight() == 0) return null;
		// the four edges must run around the rectangle, not across it
		for (int a = 0; a < 4; a++) {
			if ((x[a] != r.getMinX() && x[a] != r.getMaxX()) || (y[a] != r.getMinY() && y[a] != r.getMaxY())) return null;
		}
		return r;
	}
}
