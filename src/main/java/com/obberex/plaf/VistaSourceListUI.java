/*
 * Supplies the colors of SourceListUI and paints each selected row's highlight, whose gradient and
 * outline are blue when the list has focus and gray when not.
 */
package com.obberex.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

/**
 * The navigation list of Windows Vista: a white list whose selection is a pale blue rounded
 * rectangle with black text.
 */
public class VistaSourceListUI extends SourceListUI {

	protected Color getBackground() {
		return Color.white;
	}

	protected Color getSelectionForeground() {
		return Color.black;
	}

	protected void paintSelection(Graphics g0, Rectangle r, boolean focused) {
		Graphics2D g = (Graphics2D)g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Inset one pixel at the left, two at the right and one at the bottom, so the stroked
		// outline stays inside the row.
		RoundRectangle2D shape = new RoundRectangle2D.Float(r.x + 1, r.y, r.width - 3, r.height - 1, 4, 4);
		Color top = focused ? new Color(0xdcebfc) : new Color(0xf2f2f2);
		Color bottom = focused ? new Color(0xc1dbfc) : new Color(0xe5e5e5);
		// The gradient spans the full row height, not just the shape.
		g.setPaint(new GradientPaint(0, r.y, top, 0, r.y + r.height, bottom));
		g.fill(shape);
		g.setColor(focused ? new Color(0x7da2ce) : new Color(0xd9d9d9));
		g.draw(shape);
		g.dispose();
	}
}
