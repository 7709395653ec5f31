/*
 * Something with a width and height that can paint itself onto a Graphics.
 */
package com.t4l.awt;

import java.awt.Graphics;

public interface Paintable {
	public int getWidth();
	public int getHeight();
	public void paint(Graphics g, boolean topleft);
}
