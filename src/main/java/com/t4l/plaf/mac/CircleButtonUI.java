/*
 * Paints a button as a fixed-size gradient circle centred in the component. installUI turns off
 * the basic border, fill and margin so only the circle shows. The three size methods pin the
 * component to the circle plus a pixel on each side. The inherited paint draws paintBackground,
 * then the icon and text, then paintForeground.
 */
package com.t4l.plaf.mac;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Ellipse2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A round glossy button of a fixed diameter, with its icon in the middle.
 */
public class CircleButtonUI extends AbstractButtonUI {

	float diameter;

	/**
	 * @param diameter the diameter of the circle in pixels.
	 */
	public CircleButtonUI(float diameter) {
		this.diameter = diameter;
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton b = (AbstractButton)c;
		b.setOpaque(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setMargin(new Insets(0, 0, 0, 0));
	}

	public Dimension getPreferredSize(JComponent c) {
		// Rounds the diameter up and adds 2 so the focus ring, drawn one pixel outside the circle,
		// still fits. For example, a diameter of 21.5 gives a 24 by 24 component.
		int d = (int)Math.ceil(diameter) + 2;
		return new Dimension(d, d);
	}

	public Dimension getMinimumSize(JComponent c) {
		return getPreferredSize(c);
	}

	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}

	private Ellipse2D getCircle(JComponent c) {
		// Centres the circle even when a layout makes the component larger. In a component 24
		// wide, a circle 22 across starts at x 1.
		float x = (c.getWidth() - diameter) / 2f;
		float y = (c.getHeight() - diameter) / 2f;
		// One less than the diameter, so the stroked outline stays inside the circle's box.
		return new Ellipse2D.Float(x, y, diameter - 1, diameter - 1);
	}

	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		Ellipse2D circle = getCircle(c);
		Color top = new Color(255, 255, 255);
		Color bottom = new Color(200, 200, 200);
		// Pressed or selected wins over hover. Hover only darkens the bottom of the gradient, and
		// only when the button is enabled.
		if(isMouseDown || isKeyPressed || isSelected) {
			top = new Color(170, 170, 170);
			bottom = new Color(220, 220, 220);
		} else if(isMouseOver && isEnabled) {
			bottom = new Color(215, 215, 215);
		}
		g.setPaint(new GradientPaint(0, (float)circle.getY(), top, 0, (float)circle.getMaxY(), bottom));
		g.fill(circle);
		g.setColor(isEnabled ? new Color(0, 0, 0, 110) : new Color(0, 0, 0, 50));
		g.draw(circle);
	}

	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected,
			boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator) {
		if(hasFocus) {
			Ellipse2D circle = getCircle(c);
			g.setColor(new Color(60, 120, 220, 120));
			g.draw(new Ellipse2D.Double(circle.getX() - 1, circle.getY() - 1, circle.getWidth() + 2, circle.getHeight() + 2));
		}
	}
}
