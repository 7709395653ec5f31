package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.Vector;

/** Compares shapes, and finds and turns around their direction. */
public class ShapeUtils {

	/** True when the two shapes have the same segments, point for point. */
	public static boolean shapesEqual(Shape a, Shape b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		PathIterator i = a.getPathIterator(null), j = b.getPathIterator(null);
		if (i.getWindingRule() != j.getWindingRule()) return false;
		double[] c = new double[6], d = new double[6];
		while (!i.isDone() && !j.isDone()) {
			int k = i.currentSegment(c);
			if (k != j.currentSegment(d)) return false;
			int n = k == PathIterator.SEG_CUBICTO ? 6 : k == PathIterator.SEG_QUADTO ? 4 : k == PathIterator.SEG_CLOSE ? 0 : 2;
			for (int m = 0; m < n; m++) {
				if (c[m] != d[m]) return false;
			}
			i.next();
			j.next();
		}
		return i.isDone() && j.isDone();
	}

	/**
	 * True when the shape runs clockwise on the screen (where y grows downward): when the area it
	 * encloses, counted by the direction of its edges, is positive.
	 */
	public static boolean isClockwise(Shape s) {
		double sum = 0, mx = 0, my = 0, lx = 0, ly = 0;
		double[] c = new double[6];
		for (PathIterator i = s.getPathIterator(null, 0.5); !i.isDone(); i.next()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				sum += lx * my - mx * ly;
				mx = lx = c[0];
				my = ly = c[1];
				continue;
			}
			double x = k == PathIterator.SEG_CLOSE ? mx : c[0], y = k == PathIterator.SEG_CLOSE ? my : c[1];
			sum += lx * y - x * ly;
			lx = x;
			ly = y;
		}
		sum += lx * my - mx * ly;
		return sum > 0;
	}

	/**
	 * The shape with each of its subpaths run backwards (closed ones stay closed), stored in dest
	 * when it is given.
	 */
	public static GeneralPath reverse(Shape s, GeneralPath dest) {
		if (dest == null) dest = new GeneralPath();
		else dest.reset();
		PathIterator i = s.getPathIterator(null);
		dest.setWindingRule(i.getWindingRule());
		Vector subpath = new Vector(); // of double[] {type, end x, end y, controls...}
		boolean closed = false;
		double[] c = new double[6];
		for (; !i.isDone(); i.next()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				appendReversed(dest, subpath, closed);
				subpath.clear();
				closed = false;
			}
			if (k == PathIterator.SEG_CLOSE) {
				closed = true;
				continue;
			}
			double[] seg = new double[7];
			seg[0] = k;
			System.arraycopy(c, 0, seg, 1, 6);
			subpath.add(seg);
		}
		appendReversed(dest, subpath, closed);
		return dest;
	}

	private static void appendReversed(GeneralPath dest, Vector subpath, boolean closed) {
		if (subpath.size() == 0) return;
		double[] last = (double[]) subpath.get(subpath.size() - 1);
		double[] end = endPoint(last);
		dest.moveTo((float) end[0], (float) end[1]);
		for (int a = subpath.size() - 1; a > 0; a--) {
			double[] seg = (double[]) subpath.get(a);
			double[] to = endPoint((double[]) subpath.get(a - 1));
			switch ((int) seg[0]) {
			case PathIterator.SEG_QUADTO:
				dest.quadTo((float) seg[1], (float) seg[2], (float) to[0], (float) to[1]);
				break;
			case PathIterator.SEG_CUBICTO:
				dest.curveTo((float) seg[3], (float) seg[4], (float) seg[1], (float) seg[2], (float) to[0], (float) to[1]);
				break;
			default:
				dest.lineTo((float) to[0], (float) to[1]);
			}
		}
		if (closed) dest.closePath();
	}

	private static double[] endPoint(double[] seg) {
		int k = (int) seg[0];
		int n = k == PathIterator.SEG_CUBICTO ? 5 : k == PathIterator.SEG_QUADTO ? 3 : 1;
		return new double[] { seg[n], seg[n + 1] };
	}
}
