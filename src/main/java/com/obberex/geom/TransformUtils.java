package com.obberex.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

/** Builds AffineTransforms from the points or rectangles they must map. */
public class TransformUtils {

	/**
	 * The transform that takes the old points (ox1, oy1), (ox2, oy2), (ox3, oy3) to the new points
	 * (nx1, ny1), (nx2, ny2), (nx3, ny3).
	 */
	public static AffineTransform createAffineTransform(double ox1, double oy1, double ox2, double oy2, double ox3, double oy3,
			double nx1, double ny1, double nx2, double ny2, double nx3, double ny3) {
		AffineTransform from = new AffineTransform(ox2 - ox1, oy2 - oy1, ox3 - ox1, oy3 - oy1, ox1, oy1);
		AffineTransform to = new AffineTransform(nx2 - nx1, ny2 - ny1, nx3 - nx1, ny3 - ny1, nx1, ny1);
		try {
			to.concatenate(from.createInverse());
		} catch (NoninvertibleTransformException e) {
			throw new IllegalArgumentException("The old points lie on one line.");
		}
		return to;
	}

	/** The transform that maps the old rectangle onto the new one. */
	public static AffineTransform createAffineTransform(Rectangle2D oldRect, Rectangle2D newRect) {
		return createAffineTransform(oldRect.getMinX(), oldRect.getMinY(), oldRect.getMaxX(), oldRect.getMinY(), oldRect.getMinX(),
				oldRect.getMaxY(), newRect.getMinX(), newRect.getMinY(), newRect.getMaxX(), newRect.getMinY(), newRect.getMinX(),
				newRect.getMaxY());
	}

	/** The bounds of the rectangle after the transform. */
	public static Rectangle2D transform(AffineTransform t, Rectangle2D r) {
		return t.createTransformedShape(r).getBounds2D();
	}
}
