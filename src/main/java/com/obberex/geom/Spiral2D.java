package com.obberex.geom;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * An Archimedean spiral around a center: each coil lies coilGap further out than the one before.
 * It starts at the center at the given angle (radians) and winds for the given number of coils,
 * clockwise on the screen or not; unless outward, the path runs from its outer end to the center.
 */
public class Spiral2D implements Shape {
	static final int SEGMENTS_PER_COIL = 64;

	double centerX, centerY, coilGap, coils, angle;
	boolean clockwise, outward;
	GeneralPath path;

	public Spiral2D(double centerX, double centerY, double coilGap, double coils, double angle, boolean clockwise, boolean outward) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.coilGap = coilGap;
		this.coils = coils;
		this.angle = angle;
		this.clockwise = clockwise;
		this.outward = outward;
		path = new GeneralPath();
		int n = Math.max(1, (int) Math.ceil(coils * SEGMENTS_PER_COIL));
		for (int i = 0; i <= n; i++) {
			double t = (outward ? i : n - i) * coils / n;
			double a = angle + (clockwise ? 1 : -1) * t * 2 * Math.PI;
			double r = t * coilGap;
			float x = (float) (centerX + r * Math.cos(a)), y = (float) (centerY + r * Math.sin(a));
			if (i == 0) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
	}

	public double getCoils() {
		return coils;
	}

	public double getCoilGap() {
		return coilGap;
	}

	public Rectangle getBounds() {
		return path.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return path.getBounds2D();
	}

	public boolean contains(double x, double y) {
		return path.contains(x, y);
	}

	public boolean contains(Point2D p) {
		return path.contains(p);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return path.intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return path.intersects(r);
	}

	public boolean contains(double x, double y, double w, double h) {
		return path.contains(x, y, w, h);
	}

	public boolean contains(Rectangle2D r) {
		return path.contains(r);
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return path.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return path.getPathIterator(at, flatness);
	}
}
