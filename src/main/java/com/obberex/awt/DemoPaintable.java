/*
 * Paints a placeholder page of a fixed size: a light gray fill, a gray frame and the label
 * centered in bold sans-serif type, with the frame width and the type size both scaled from the
 * page's smaller side.
 */
package com.obberex.awt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/** A sample page for layout previews: a framed gray page with its label in large type. */
public class DemoPaintable implements Paintable {
	final int width, height;
	final String label;

	public DemoPaintable(int width, int height, String label) {
		this.width = width;
		this.height = height;
		this.label = label;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void paint(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(235, 235, 235));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.gray);
		// The line is a hundredth of the smaller side but never thinner than 1; a 300 by 200 page
		// gets a 2-unit frame.
		g.setStroke(new BasicStroke(Math.max(1, Math.min(width, height) / 100f)));
		g.drawRect(0, 0, width, height);
		// The integer division takes a third of the smaller side, so a 300 by 200 page gets
		// 66-point type; the max keeps a page under 3 units from asking for a zero-size font.
		g.setFont(new Font("SansSerif", Font.BOLD, Math.max(1, Math.min(width, height) / 3)));
		FontMetrics fm = g.getFontMetrics();
		// The baseline sits where the band from descent to ascent is centered vertically.
		g.drawString(label, (width - fm.stringWidth(label)) / 2, (height + fm.getAscent() - fm.getDescent()) / 2);
	}

	public String toString() {
		return "DemoPaintable[" + label + "]";
	}
}
