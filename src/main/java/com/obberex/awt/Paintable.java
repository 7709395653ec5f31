package com.obberex.awt;

import java.awt.Graphics2D;

/** Something of a fixed size that paints itself from 0,0. */
public interface Paintable {
	public int getWidth();
	public int getHeight();
	public void paint(Graphics2D g);
}
