/*
 * Reads and writes an object's alpha as a float.
 */
package com.t4l.awt;

public interface HasTransparency {
	public float getAlpha();
	public void setAlpha(float f);
}
