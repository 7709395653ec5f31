/*
 * Paints an antialiased rounded outline in one fixed color and reserves 2 px on every side; both
 * getBorderInsets forms give the same insets, the second filling the caller's object.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A thin outline with rounded corners in one color.
 */
public class RoundedStencilBorder extends AbstractBorder {
	Color color;

	public RoundedStencilBorder(Color color) {
		this.color = color;
	}

	public void paintBorder(Component c, Graphics g0, int x, int y, int width, int height) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color);
		// Width and height shrink by one so that the right and bottom strokes fall inside the
		// area.
		g.drawRoundRect(x, y, width - 1, height - 1, 6, 6);
		g.dispose();
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(2, 2, 2, 2);
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = insets.left = insets.bottom = insets.right = 2;
		return insets;
	}
}
