/*
 * Reports an object's bounds and center; MiscAWT.getBounds unions such bounds.
 */
package com.t4l.awt;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface HasBounds {
	public Rectangle2D getBounds();
	public Point2D getCenter();
}
