/*
 * A background color and a switch for whether it gets filled.
 */
package com.t4l.awt;

import java.awt.Color;

public interface BackgroundFillable {
	public Color getBackgroundFill();
	public void setBackgroundFill(Color c);
	public boolean isBackgroundFillActive();
	public void setBackgroundFillActive(boolean b);
}
