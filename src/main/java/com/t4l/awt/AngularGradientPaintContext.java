/*
 * Fills rasters for an angular gradient. Each pixel center, or four subsamples when antialiasing,
 * is mapped back through the inverse transform. Its angle around the bounds' center becomes a
 * fraction of a turn, and the color is blended between the two stops around that fraction. A
 * raster is kept between calls and reused while it is large enough.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paints an AngularGradientPaint: the color of a pixel depends on the angle of the line from the
 * center to it, counted from the initial angle, so the colors sweep once around the center.
 */
class AngularGradientPaintContext implements PaintContext {
	final float cx, cy;
	final float[] fractions;
	final int[] colors;
	final AffineTransform inverse;
	final float initialAngle;
	final boolean antialias;
	WritableRaster saved;

	AngularGradientPaintContext(Rectangle2D bounds, Color[] colors, float[] intervals, AffineTransform transform,
			float initialAngle, boolean antialias) throws NoninvertibleTransformException {
		this.inverse = transform.createInverse();
		this.cx = (float) bounds.getCenterX();
		this.cy = (float) bounds.getCenterY();
		this.colors = new int[colors.length];
		for (int i = 0; i < colors.length; i++) {
			this.colors[i] = colors[i].getRGB();
		}
		// Stop positions are running sums of intervals, starting at 0, with the last forced to 1;
		// intervals may hold at most one fewer entry than colors. Example: intervals {0.25, 0.5}
		// with three colors gives fractions {0, 0.25, 1}.
		fractions = new float[colors.length];
		for (int i = 0; i < intervals.length; i++) {
			fractions[i + 1] = fractions[i] + intervals[i];
		}
		fractions[fractions.length - 1] = 1;
		this.initialAngle = initialAngle;
		this.antialias = antialias;
	}

	public void dispose() {
		saved = null;
	}

	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	public Raster getRaster(int x, int y, int w, int h) {
		WritableRaster r = saved;
		if (r == null || r.getWidth() < w || r.getHeight() < h) {
			r = getColorModel().createCompatibleWritableRaster(w, h);
			saved = r;
		}
		int[] data = ((DataBufferInt) r.getDataBuffer()).getData();
		// The reused raster can be wider than w, so rows step by its own width.
		int scan = r.getWidth();
		Point2D.Double p = new Point2D.Double();
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				if (antialias) {
					int a = 0, rr = 0, g = 0, b = 0;
					for (int k = 0; k < 4; k++) {
						// Antialiasing averages samples at the quarter points of the pixel,
						// channel by channel.
						int argb = colorAt(p, x + i + 0.25 + (k % 2) * 0.5, y + j + 0.25 + (k / 2) * 0.5);
						a += argb >>> 24;
						rr += (argb >> 16) & 0xff;
						g += (argb >> 8) & 0xff;
						b += argb & 0xff;
					}
					data[j * scan + i] = ((a / 4) << 24) | ((rr / 4) << 16) | ((g / 4) << 8) | (b / 4);
				} else {
					data[j * scan + i] = colorAt(p, x + i + 0.5, y + j + 0.5);
				}
			}
		}
		return r;
	}

	private int colorAt(Point2D.Double p, double x, double y) {
		p.setLocation(x, y);
		inverse.transform(p, p);
		// The angle is negated, then measured from initialAngle; the floor wraps the fraction into
		// 0..1, so f = -0.25 becomes 0.75.
		double angle = -Math.atan2(p.y - cy, p.x - cx) - initialAngle;
		double f = angle / (2 * Math.PI);
		f = f - Math.floor(f);
		int i = 0;
		// Finds the segment holding f, capped at the last one; with fractions {0, 0.5, 1} and f =
		// 0.75, i is 1 and t is 0.5.
		while (i < fractions.length - 2 && f > fractions[i + 1]) {
			i++;
		}
		float t = (float) ((f - fractions[i]) / (fractions[i + 1] - fractions[i]));
		return blend(colors[i], colors[i + 1], Math.max(0, Math.min(1, t)));
	}

	private static int blend(int c1, int c2, float t) {
		int a = (int) ((c1 >>> 24) * (1 - t) + (c2 >>> 24) * t);
		int r = (int) (((c1 >> 16) & 0xff) * (1 - t) + ((c2 >> 16) & 0xff) * t);
		int g = (int) (((c1 >> 8) & 0xff) * (1 - t) + ((c2 >> 8) & 0xff) * t);
		int b = (int) ((c1 & 0xff) * (1 - t) + (c2 & 0xff) * t);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
