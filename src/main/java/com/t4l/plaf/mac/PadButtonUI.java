/*
 * Paints a button as a rounded rectangle filled with a vertical gradient. installUI makes the
 * button transparent and gives it an 8-pixel side margin, and getPreferredSize keeps it at least
 * 20 pixels tall.
 */
package com.t4l.plaf.mac;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A small rounded button with a light gradient, for buttons that sit beside other controls.
 */
public class PadButtonUI extends AbstractButtonUI {

	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton)c;
		b.setOpaque(false);
		b.setMargin(new Insets(2, 8, 2, 8));
	}

	public Dimension getPreferredSize(JComponent c) {
		// Takes the basic size from the text, icon and margin, then raises only the height. For
		// example, a result 16 pixels high becomes 20, while one 24 pixels high is kept.
		Dimension d = super.getPreferredSize(c);
		d.height = Math.max(20, d.height);
		return d;
	}

	private Shape getShape(JComponent c) {
		return new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, c.getHeight() - 1, 8, 8);
	}

	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		Shape shape = getShape(c);
		// A selected button is drawn the same as a pressed one, so a toggled button keeps looking
		// pushed in.
		boolean down = isMouseDown || isKeyPressed || isSelected;
		Color top = down ? new Color(190, 190, 190) : new Color(252, 252, 252);
		Color bottom = down ? new Color(215, 215, 215) : new Color(222, 222, 222);
		// The gradient runs over the full component height from y 0, matching the shape's box.
		g.setPaint(new GradientPaint(0, 0, top, 0, c.getHeight(), bottom));
		g.fill(shape);
		g.setColor(isEnabled ? new Color(0, 0, 0, 100) : new Color(0, 0, 0, 45));
		g.draw(shape);
	}

	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		if(hasFocus) {
			g.setColor(new Color(60, 120, 220, 140));
			// The focus ring is inset one pixel, with a corner radius of 6 so it follows the
			// outline's radius of 8.
			g.draw(new RoundRectangle2D.Float(1, 1, c.getWidth() - 3, c.getHeight() - 3, 6, 6));
		}
	}
}
