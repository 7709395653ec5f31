/*
 * Wraps another icon, taking its size and painting it unchanged. When the decoration flag is set,
 * it draws a yellow warning triangle over the lower right corner.
 */
package com.t4l.animation.export;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon that can show a small warning sign (a yellow triangle with "!") at its lower right.
 */
public class WarningIcon implements Icon {
	Icon icon;
	boolean showDecoration = false;

	public WarningIcon(Icon icon) {
		this.icon = icon;
	}

	public void setShowDecoration(boolean b) {
		showDecoration = b;
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icon.paintIcon(c, g, x, y);
		if (!showDecoration)
			return;
		// Works on a copy of the graphics so the antialiasing and colours don't carry over to the
		// caller. The copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The sign is a third of the icon's smaller side but at least 10 pixels. A 48x48 icon
		// gives 16; a 24x24 icon gives 8, raised to 10.
		int size = Math.max(10, Math.min(getIconWidth(), getIconHeight()) / 3);
		int left = x + getIconWidth() - size;
		int top = y + getIconHeight() - size;
		// The apex sits at the top middle of the corner square and the base runs along the icon's
		// bottom edge.
		Polygon p = new Polygon(new int[] { left + size / 2, left + size, left },
				new int[] { top, top + size, top + size }, 3);
		g2.setColor(Color.yellow);
		g2.fillPolygon(p);
		g2.setColor(Color.black);
		g2.drawPolygon(p);
		// Draws the stem of the "!" from a third to two thirds of the sign's height. The
		// zero-length line below it draws the dot at five sixths, which is top+13 when the size is
		// 16.
		g2.drawLine(left + size / 2, top + size / 3, left + size / 2, top + size * 2 / 3);
		g2.drawLine(left + size / 2, top + size * 5 / 6, left + size / 2, top + size * 5 / 6);
		g2.dispose();
	}
}
