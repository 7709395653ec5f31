/*
 * Checks and normalizes the intervals to shares that sum to 1, turns them into running fractions,
 * and passes those to a RadialGradientPaint centered and focused on point1. The radius is the
 * distance to point2, with no cycling, sRGB colors and the given transform. When both points
 * coincide, a solid last color is used instead. createContext and getTransparency delegate to that
 * paint. Getters return copies.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.MultipleGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Paints rings of color around point1, out to the circle through point2. Color i+1 follows color
 * i after intervals[i], a share of the radius; past the circle the last color stays.
 */
public class CircularGradientPaintExt implements Paint {
	Point2D point1, point2;
	Color[] colors;
	float[] intervals;
	AffineTransform transform;
	Paint paint;

	public CircularGradientPaintExt(Point2D p1, Point2D p2, Color[] colors, float[] intervals) {
		this(p1, p2, colors, intervals, null);
	}

	public CircularGradientPaintExt(Point2D p1, Point2D p2, Color[] colors, float[] intervals, AffineTransform t) {
		// There must be at least one interval, and exactly one more color than intervals.
		if (colors == null || intervals == null || colors.length < 2 || colors.length != intervals.length + 1)
			throw new IllegalArgumentException("colors.length must be intervals.length+1, and at least 2");
		point1 = new Point2D.Double(p1.getX(), p1.getY());
		point2 = new Point2D.Double(p2.getX(), p2.getY());
		this.colors = colors.clone();
		float sum = 0;
		for (int i = 0; i < intervals.length; i++) {
			if (intervals[i] <= 0)
				throw new IllegalArgumentException("interval " + i + " is not positive: " + intervals[i]);
			sum += intervals[i];
		}
		this.intervals = new float[intervals.length];
		float[] fractions = new float[colors.length];
		for (int i = 0; i < intervals.length; i++) {
			// Example: intervals {1,3} sum to 4, giving shares .25 and .75 and fractions {0, .25,
			// 1}.
			this.intervals[i] = intervals[i] / sum;
			fractions[i + 1] = fractions[i] + this.intervals[i];
		}
		// The last fraction is set to exactly 1, since float sums can fall short.
		fractions[fractions.length - 1] = 1;
		// RadialGradientPaint rejects fractions that are not strictly increasing, and rounding can
		// make neighbors equal. Walking backward nudges each one just below its successor.
		for (int i = fractions.length - 2; i > 0; i--) {
			if (fractions[i] >= fractions[i + 1]) fractions[i] = Math.nextDown(fractions[i + 1]);
		}
		// The transform is copied, so later changes to t do not affect this paint.
		transform = t == null ? new AffineTransform() : new AffineTransform(t);
		float radius = (float) point1.distance(point2);
		// A zero radius cannot make a radial gradient, so the whole area takes the last color.
		if (radius <= 0) {
			paint = this.colors[this.colors.length - 1];
		} else {
			paint = new RadialGradientPaint(point1, radius, point1, fractions, this.colors,
					MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, transform);
		}
	}

	public Point2D getPoint1() {
		return (Point2D) point1.clone();
	}

	public Point2D getPoint2() {
		return (Point2D) point2.clone();
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public float[] getIntervals() {
		return intervals.clone();
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
			AffineTransform xform, RenderingHints hints) {
		return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return paint.getTransparency();
	}
}
