package com.obberex.plaf;

import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;

/**
 * The outline of a button: a rectangle with rounded corners.
 */
public class ButtonShape {

	/** The corner diameter that makes the ends of a button fully round. */
	public static final float ROUND = -1;

	float cornerDiameter;

	/**
	 * @param cornerDiameter the diameter of the corners, 0 for square corners, or ROUND for
	 * fully round ends.
	 */
	public ButtonShape(float cornerDiameter) {
		this.cornerDiameter = cornerDiameter;
	}

	/**
	 * Replaces the contents of dest with the outline of a button w by h pixels at the origin.
	 */
	public GeneralPath getShape(GeneralPath dest, int w, int h) {
		dest.reset();
		float d = cornerDiameter==ROUND ? Math.min(w, h) : Math.min(cornerDiameter, Math.min(w, h));
		dest.append(new RoundRectangle2D.Float(0, 0, w, h, d, d), false);
		return dest;
	}
}
