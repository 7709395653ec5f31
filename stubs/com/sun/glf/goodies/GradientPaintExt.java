/*
 * Small working replacement for the GLF library's GradientPaintExt: a linear gradient through
 * several colors, painted by java.awt.LinearGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Paints colors along the line from start to end. Color i+1 follows color i after intervals[i],
 * a share of the whole length; a cyclic gradient is mirrored past its end points.
 */
public class GradientPaintExt implements Paint {
	Point2D start, end;
	float[] intervals;
	Color[] colors;
	boolean cyclic;
	AffineTransform transform;
	Paint paint;

	public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors, boolean cyclic) {
		this(start, end, intervals, colors, cyclic, null);
	}

	public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors, boolean cyclic, AffineTransform t) {
		if (start == null || end == null)
			throw new IllegalArgumentException("null point");
		this.start = new Point2D.Double(start.getX(), start.getY());
		this.end = new Point2D.Double(end.getX(), end.getY());
		this.intervals = GradientUtil.normalize(intervals, colors);
		this.colors = colors.clone();
		this.cyclic = cyclic;
		this.transform = t == null ? new AffineTransform() : new AffineTransform(t);
		if (this.start.equals(this.end)) {
			paint = this.colors[this.colors.length - 1];
		} else {
			paint = new LinearGradientPaint(this.start, this.end, GradientUtil.fractions(this.intervals), this.colors,
					cyclic ? MultipleGradientPaint.CycleMethod.REFLECT : MultipleGradientPaint.CycleMethod.NO_CYCLE,
					MultipleGradientPaint.ColorSpaceType.SRGB, this.transform);
		}
	}

	public Point2D getStart() {
		return (Point2D) start.clone();
	}

	public Point2D getEnd() {
		return (Point2D) end.clone();
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public float[] getIntervals() {
		return intervals.clone();
	}

	public boolean isCyclic() {
		return cyclic;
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

	public String toString() {
		return "GradientPaintExt[start=" + start + " end=" + end + " cyclic=" + cyclic + " "
				+ GradientUtil.describe(colors, intervals) + " transform=" + transform + "]";
	}
}
