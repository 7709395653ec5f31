package com.obberex.swing.resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A plus sign, two pixels thick, in dark gray (light gray on a disabled component).
 */
public class PlusIcon implements Icon {

	int width, height;

	public PlusIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(c!=null && !c.isEnabled() ? Color.lightGray : new Color(64, 64, 64));
		g.fillRect(x, y + height / 2 - 1, width, 2);
		g.fillRect(x + width / 2 - 1, y, 2, height);
	}
}
