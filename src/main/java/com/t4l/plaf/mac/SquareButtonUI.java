package com.t4l.plaf.mac;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A square-cornered button with a light gradient.
 */
public class SquareButtonUI extends AbstractButtonUI {

	boolean darkSelection;
	boolean openBottom;

	/**
	 * @param button the button this UI is made for. It is made non-opaque.
	 * @param darkSelection whether a selected button is painted dark (for white text) rather than
	 * as a pressed button.
	 * @param openBottom whether the bottom edge is left out of the frame, as for a tab resting on
	 * the panel below it.
	 */
	public SquareButtonUI(AbstractButton button, boolean darkSelection, boolean openBottom) {
		this.darkSelection = darkSelection;
		this.openBottom = openBottom;
		button.setOpaque(false);
	}

	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		int w = c.getWidth();
		int h = c.getHeight();
		Color top = new Color(255, 255, 255);
		Color bottom = new Color(225, 225, 225);
		if(isSelected && darkSelection) {
			top = new Color(110, 110, 110);
			bottom = new Color(70, 70, 70);
		} else if(isMouseDown || isKeyPressed || isSelected) {
			top = new Color(185, 185, 185);
			bottom = new Color(210, 210, 210);
		}
		g.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
		g.fillRect(0, 0, w, h);
		g.setColor(isEnabled ? new Color(0, 0, 0, 110) : new Color(0, 0, 0, 50));
		if(openBottom) {
			g.drawLine(0, h - 1, 0, 0);
			g.drawLine(0, 0, w - 1, 0);
			g.drawLine(w - 1, 0, w - 1, h - 1);
		} else {
			g.drawRect(0, 0, w - 1, h - 1);
		}
	}

	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		if(hasFocus) {
			g.setColor(new Color(60, 120, 220, 140));
			g.draw(new Rectangle(1, 1, c.getWidth() - 3, c.getHeight() - 3));
		}
	}
}
