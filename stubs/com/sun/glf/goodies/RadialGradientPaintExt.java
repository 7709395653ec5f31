/*
 * Small working replacement for the GLF library's RadialGradientPaintExt: a gradient through
 * several colors from the center of an ellipse to its edge, painted by
 * java.awt.RadialGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * Paints the first color at the center of the ellipse inscribed in the bounds and the last at its
 * edge and beyond; color i+1 follows color i after intervals[i], a share of the radius.
 */
public class RadialGradientPaintExt implements Paint {
	Rectangle2D bounds;
	Color[] colors;
	float[] intervals;
	AffineTransform transform;
	Paint paint;

	public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals) {
		this(bounds, colors, intervals, null);
	}

	public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals, AffineTransform t) {
		if (bounds == null)
			throw new IllegalArgumentException("null bounds");
		this.bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
		this.intervals = GradientUtil.normalize(intervals, colors);
		this.colors = colors.clone();
		this.transform = t == null ? new AffineTransform() : new AffineTransform(t);
		double w = bounds.getWidth(), h = bounds.getHeight();
		if (w <= 0 || h <= 0) {
			paint = this.colors[this.colors.length - 1];
		} else {
			// The circle of radius w/2 is squeezed to the ellipse by a vertical scale about the center.
			double cx = bounds.getCenterX(), cy = bounds.getCenterY();
			AffineTransform g = new AffineTransform(transform);
			g.translate(cx, cy);
			g.scale(1, h / w);
			g.translate(-cx, -cy);
			Point2D c = new Point2D.Double(cx, cy);
			paint = new RadialGradientPaint(c, (float) (w / 2), c, GradientUtil.fractions(this.intervals), this.colors,
					MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, g);
		}
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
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
