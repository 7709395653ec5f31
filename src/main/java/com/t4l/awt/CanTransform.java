/*
 * Objects that take an AffineTransform, through either transform or setTransform.
 */
package com.t4l.awt;

import java.awt.geom.AffineTransform;

public interface CanTransform {
	public void transform(AffineTransform t);
	public void setTransform(AffineTransform t);
}
