/*
 * A closed polygon usable anywhere a Shape is expected. Subclasses store the corners and rebuild
 * them into a closed GeneralPath on demand. Every Shape query here rebuilds that path first, so a
 * query always sees the corners added so far.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/** A closed polygon of any number of corners, as a Shape. */
public abstract class Polygon2D implements Shape, Serializable {
	private static final long serialVersionUID = 1L;

	public abstract void addPoint(float x, float y);

	/** The polygon as a closed path. */
	protected abstract GeneralPath getPath();

	/** Adds the corners of the shape (its curves flattened) after the corners there are. */
	public void append(Shape s) {
		float[] c = new float[6];
		// Flatness 0.5 turns curves into line segments, so every segment's end point is in c[0],
		// c[1]; SEG_CLOSE has no point and is skipped, so the start corner is not added twice.
		for (PathIterator i = s.getPathIterator(null, 0.5); !i.isDone(); i.next()) {
			if (i.currentSegment(c) != PathIterator.SEG_CLOSE) addPoint(c[0], c[1]);
		}
	}

	/** Corners in float precision. */
	public static class Float extends Polygon2D {
		private static final long serialVersionUID = 1L;

		/**
		 * Interleaved pairs: corner i is at xy[2i], xy[2i+1], and size counts corners; the array
		 * starts with room for 8.
		 */
		float[] xy = new float[16];
		int size;

		public void addPoint(float x, float y) {
			// The array doubles when full: adding the 9th corner grows it from 16 to 32 floats.
			if (size * 2 == xy.length) {
				float[] xy2 = new float[xy.length * 2];
				System.arraycopy(xy, 0, xy2, 0, xy.length);
				xy = xy2;
			}
			xy[size * 2] = x;
			xy[size * 2 + 1] = y;
			size++;
		}

		/**
		 * Corner 0 starts the path and each later corner adds a line; with no corners the path
		 * stays empty and is not closed.
		 */
		protected GeneralPath getPath() {
			GeneralPath p = new GeneralPath();
			for (int i = 0; i < size; i++) {
				if (i == 0) p.moveTo(xy[0], xy[1]);
				else p.lineTo(xy[i * 2], xy[i * 2 + 1]);
			}
			if (size > 0) p.closePath();
			return p;
		}
	}

	/**
	 * Each of these builds a new path, so repeated queries on a large polygon repeat that work.
	 */
	public Rectangle getBounds() {
		return getPath().getBounds();
	}

	public Rectangle2D getBounds2D() {
		return getPath().getBounds2D();
	}

	public boolean contains(double x, double y) {
		return getPath().contains(x, y);
	}

	public boolean contains(Point2D p) {
		return getPath().contains(p);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return getPath().intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return getPath().intersects(r);
	}

	public boolean contains(double x, double y, double w, double h) {
		return getPath().contains(x, y, w, h);
	}

	public boolean contains(Rectangle2D r) {
		return getPath().contains(r);
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return getPath().getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return getPath().getPathIterator(at, flatness);
	}
}
