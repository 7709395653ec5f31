/*
 * Paints a rounded, translucent black frame around a button. A pressed or selected button gets a
 * filled frame, a hovered enabled one gets only an outline, and focus adds a blue ring just inside
 * it.
 */
package com.t4l.plaf;

import com.t4l.awt.ComponentIndicator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * A button UI that shows a rounded, lightly shaded frame around a button while it is selected
 * or pressed, and nothing otherwise.
 */
public class RoundedBorderUI extends AbstractButtonUI {

	/**
	 * Returns false so installUI leaves the button's pressed and selected icons alone; the frame
	 * alone shows those states.
	 */
	protected boolean installDarkenedIcons() {
		return false;
	}

	private Shape getShape(JComponent c) {
		return new RoundRectangle2D.Float(0, 0, c.getWidth() - 1, c.getHeight() - 1, 10, 10);
	}

	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		if(isSelected || isMouseDown || isKeyPressed) {
			Shape shape = getShape(c);
			// A press, by mouse or space bar, fills at alpha 50, twice the 25 of a merely selected
			// button, so pressing a selected button still darkens it.
			g.setColor(isMouseDown || isKeyPressed ? new Color(0, 0, 0, 50) : new Color(0, 0, 0, 25));
			g.fill(shape);
			g.setColor(new Color(0, 0, 0, 90));
			g.draw(shape);
		} else if(isMouseOver && isEnabled) {
			g.setColor(new Color(0, 0, 0, 40));
			g.draw(getShape(c));
		}
	}

	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		if(hasFocus) {
			g.setColor(new Color(60, 120, 220, 140));
			g.draw(new RoundRectangle2D.Float(1, 1, c.getWidth() - 3, c.getHeight() - 3, 8, 8));
		}
	}
}
