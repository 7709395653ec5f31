/*
 * Adds an active flag for the fill to a Fillable.
 */
package com.t4l.awt;

public interface HasOptionalFill extends Fillable {
	public boolean isFillActive();
	public void setFillActive(boolean b);
}
