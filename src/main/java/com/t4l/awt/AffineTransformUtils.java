package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** Builds and inspects AffineTransforms. */
public class AffineTransformUtils {

	/** The transform that takes the three old points to the three new points. */
	public static AffineTransform createTransform(Point2D old1, Point2D old2, Point2D old3, Point2D new1, Point2D new2, Point2D new3) {
		// the transform from the unit triangle to each triple, then old to unit to new
		AffineTransform from = triangle(old1, old2, old3), to = triangle(new1, new2, new3);
		try {
			to.concatenate(from.createInverse());
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			throw new IllegalArgumentException("The old points lie on one line: " + old1 + ", " + old2 + ", " + old3);
		}
		return to;
	}

	/** Takes (0,0), (1,0) and (0,1) to p1, p2 and p3. */
	private static AffineTransform triangle(Point2D p1, Point2D p2, Point2D p3) {
		return new AffineTransform(p2.getX() - p1.getX(), p2.getY() - p1.getY(), p3.getX() - p1.getX(), p3.getY() - p1.getY(),
				p1.getX(), p1.getY());
	}

	/** The transform that maps the old rectangle onto the new one. */
	public static AffineTransform createTransform(Rectangle2D oldRect, Rectangle2D newRect) {
		double sx = newRect.getWidth() / oldRect.getWidth();
		double sy = newRect.getHeight() / oldRect.getHeight();
		return new AffineTransform(sx, 0, 0, sy, newRect.getX() - oldRect.getX() * sx, newRect.getY() - oldRect.getY() * sy);
	}

	/** Scales by sx, sy, keeping the point in place. */
	public static AffineTransform createScaleFromPoint(Point2D p, double sx, double sy) {
		AffineTransform t = AffineTransform.getTranslateInstance(p.getX(), p.getY());
		t.scale(sx, sy);
		t.translate(-p.getX(), -p.getY());
		return t;
	}

	/** The bounds of the rectangle after the transform. */
	public static Rectangle2D transform(AffineTransform t, Rectangle2D r) {
		return t.createTransformedShape(r).getBounds2D();
	}

	/** The angle, in radians, that the transform turns the x axis by. */
	public static double getRotationAngle(AffineTransform t) {
		return Math.atan2(t.getShearY(), t.getScaleX());
	}

	public static boolean isRotatedOrSkewed(AffineTransform t) {
		return t.getShearX() != 0 || t.getShearY() != 0;
	}

	/** True when the transform only moves things. */
	public static boolean isTranslation(AffineTransform t) {
		return t.getScaleX() == 1 && t.getScaleY() == 1 && t.getShearX() == 0 && t.getShearY() == 0;
	}
}
