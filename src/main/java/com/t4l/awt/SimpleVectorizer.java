package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the points of a freehand stroke into a smooth path: a curve through every point (a
 * Catmull-Rom spline made of cubic segments).
 */
public class SimpleVectorizer extends Vectorizer {
	// No initializers: Vectorizer(InputStream) adds points before they would run.
	float[] xy;
	long[] times;
	int size;

	public SimpleVectorizer() {
	}

	public SimpleVectorizer(InputStream in) throws IOException {
		super(in);
	}

	public synchronized int addPoint(float x, float y, long time) {
		if (xy == null || size * 2 == xy.length) {
			float[] xy2 = new float[Math.max(32, size * 4)];
			long[] t2 = new long[xy2.length / 2];
			if (xy != null) {
				System.arraycopy(xy, 0, xy2, 0, size * 2);
				System.arraycopy(times, 0, t2, 0, size);
			}
			xy = xy2;
			times = t2;
		}
		xy[size * 2] = x;
		xy[size * 2 + 1] = y;
		times[size] = time;
		size++;
		fireChangeListeners();
		return size - 1;
	}

	public synchronized void setPoint(int index, float x, float y, long time) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index + " of " + size);
		xy[index * 2] = x;
		xy[index * 2 + 1] = y;
		times[index] = time;
		fireChangeListeners();
	}

	/** Moves every point; with resetTimes the times are shifted so that the first point is now. */
	public synchronized void translate(float dx, float dy, boolean resetTimes) {
		long shift = resetTimes && size > 0 ? System.currentTimeMillis() - times[0] : 0;
		for (int i = 0; i < size; i++) {
			xy[i * 2] += dx;
			xy[i * 2 + 1] += dy;
			times[i] += shift;
		}
		fireChangeListeners();
	}

	/** Removes the last point. */
	public synchronized void removePoint() {
		if (size > 0) size--;
		fireChangeListeners();
	}

	public synchronized void clear() {
		size = 0;
		fireChangeListeners();
	}

	public synchronized int size() {
		return size;
	}

	public synchronized float[] getPoints(float[] points, int startAt) {
		if (points == null) points = new float[startAt + size * 2];
		if (size > 0) System.arraycopy(xy, 0, points, startAt, size * 2);
		return points;
	}

	public synchronized long[] getTimes(long[] t, int startAt) {
		if (t == null) t = new long[startAt + size];
		if (size > 0) System.arraycopy(times, 0, t, startAt, size);
		return t;
	}

	public Shape getShape() {
		return getShape(false);
	}

	/** The smooth curve through the points, closed back to the first point when closed is set. */
	public synchronized Shape getShape(boolean closed) {
		GeneralPath path = new GeneralPath();
		// points closer than a pixel to the one before add nothing but noise
		float[] p = new float[size * 2];
		int n = 0;
		for (int i = 0; i < size; i++) {
			if (n > 0 && Math.abs(xy[i * 2] - p[n * 2 - 2]) < 1 && Math.abs(xy[i * 2 + 1] - p[n * 2 - 1]) < 1) continue;
			p[n * 2] = xy[i * 2];
			p[n * 2 + 1] = xy[i * 2 + 1];
			n++;
		}
		if (n == 0) return path;
		path.moveTo(p[0], p[1]);
		int segments = closed ? n : n - 1;
		for (int i = 0; i < segments; i++) {
			int i0 = index(i - 1, n, closed), i1 = i, i2 = index(i + 1, n, closed), i3 = index(i + 2, n, closed);
			path.curveTo(p[i1 * 2] + (p[i2 * 2] - p[i0 * 2]) / 6, p[i1 * 2 + 1] + (p[i2 * 2 + 1] - p[i0 * 2 + 1]) / 6,
					p[i2 * 2] - (p[i3 * 2] - p[i1 * 2]) / 6, p[i2 * 2 + 1] - (p[i3 * 2 + 1] - p[i1 * 2 + 1]) / 6, p[i2 * 2], p[i2 * 2 + 1]);
		}
		if (closed) path.closePath();
		return path;
	}

	/** The point index i, wrapped around when closed, else held to the ends. */
	private static int index(int i, int n, boolean closed) {
		if (closed) return (i + n) % n;
		return Math.max(0, Math.min(n - 1, i));
	}
}
