/*
 * Reads and writes the settings of a drop shadow in get/set pairs: whether it is active, and its
 * alpha, diffusion, color, theta and offset.
 */
package com.t4l.awt;

import java.awt.Color;

public interface HasDropShadow {
	public boolean isShadowActive();
	public void setShadowActive(boolean b);
	public float getShadowAlpha();
	public void setShadowAlpha(float f);
	public float getShadowDiffusion();
	public void setShadowDiffusion(float f);
	public Color getShadowColor();
	public void setShadowColor(Color c);
	public float getShadowTheta();
	public void setShadowTheta(float f);
	public float getShadowOffset();
	public void setShadowOffset(float f);
	public void invalidateShadow();
}
