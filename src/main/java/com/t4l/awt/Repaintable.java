/*
 * Lets callers ask for the bounds of objects and repaint objects, areas, or everything.
 */
package com.t4l.awt;

import java.awt.Rectangle;

public interface Repaintable {
	public Rectangle getBounds(Object[] obj);
	public void repaint(Object obj);
	public void repaint(Object[] obj);
	public void repaint(Rectangle r);
	public void repaintAll();
}
