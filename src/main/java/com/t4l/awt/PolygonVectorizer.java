package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/** Joins the points with straight lines, as the corners of a polygon. */
public class PolygonVectorizer extends Vectorizer {
	// Made when first used: Vectorizer(InputStream) adds points before initializers would run.
	SimpleVectorizer points;

	public PolygonVectorizer() {
	}

	SimpleVectorizer points() {
		if (points == null) points = new SimpleVectorizer();
		return points;
	}

	public int addPoint(float x, float y, long time) {
		int i = points().addPoint(x, y, time);
		fireChangeListeners();
		return i;
	}

	public void setPoint(int index, float x, float y, long time) {
		points().setPoint(index, x, y, time);
		fireChangeListeners();
	}

	public void translate(float x, float y, boolean resetTimes) {
		points().translate(x, y, resetTimes);
		fireChangeListeners();
	}

	public void removePoint() {
		points().removePoint();
		fireChangeListeners();
	}

	public void clear() {
		points().clear();
		fireChangeListeners();
	}

	public int size() {
		return points().size();
	}

	public float[] getPoints(float[] p, int startAt) {
		return points().getPoints(p, startAt);
	}

	public long[] getTimes(long[] t, int startAt) {
		return points().getTimes(t, startAt);
	}

	/** The polygon through the points, in order, closed. */
	public Shape getShape() {
		float[] p = getPoints(null, 0);
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < p.length; i += 2) {
			if (i == 0) path.moveTo(p[0], p[1]);
			else path.lineTo(p[i], p[i + 1]);
		}
		if (p.length >= 6) path.closePath();
		return path;
	}
}
