package com.obberex.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The source list of Mac OS X: a pale blue-gray list whose selection is a blue gradient with
 * white text (gray when the list doesn't have the focus).
 */
public class AquaSourceListUI extends SourceListUI {

	protected Color getBackground() {
		return new Color(0xe0e6ed);
	}

	protected Color getSelectionForeground() {
		return Color.white;
	}

	protected void paintSelection(Graphics g0, Rectangle r, boolean focused) {
		Graphics2D g = (Graphics2D)g0;
		Color top = focused ? new Color(0x5d94d6) : new Color(0xa2b1c4);
		Color bottom = focused ? new Color(0x1a5bbf) : new Color(0x7d8ea5);
		g.setPaint(new GradientPaint(0, r.y, top, 0, r.y + r.height, bottom));
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(focused ? new Color(0x4580c8) : new Color(0x92a2b7));
		g.drawLine(r.x, r.y, r.x + r.width - 1, r.y);
	}
}
