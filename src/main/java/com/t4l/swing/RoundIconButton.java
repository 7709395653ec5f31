/*
 * Draws its own round face in place of the look and feel's: the constructor turns off the standard
 * fill, border, focus ring and opacity. getPreferredSize gives a square 8 px larger than the
 * icon's larger side, and paintComponent draws the circle and centers the icon in it.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.Icon;

/**
 * A round button showing only an icon.
 */
public class RoundIconButton extends LocalizedButton {

	public RoundIconButton(Icon icon) {
		super(icon);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
	}

	public Dimension getPreferredSize() {
		Icon icon = getIcon();
		int size = 8;
		if (icon != null)
			size += Math.max(icon.getIconWidth(), icon.getIconHeight());
		return new Dimension(size, size);
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int size = Math.min(getWidth(), getHeight()) - 1;
		int x = (getWidth() - size) / 2;
		int y = (getHeight() - size) / 2;
		ButtonModel m = getModel();
		// The darker fill shows only while the button is both pressed and armed, that is, while
		// the mouse is still over it.
		g.setColor(m.isPressed() && m.isArmed() ? new Color(200, 200, 200) : new Color(240, 240, 240));
		g.fillOval(x, y, size, size);
		g.setColor(isEnabled() ? Color.gray : Color.lightGray);
		g.drawOval(x, y, size, size);
		Icon icon = isEnabled() ? getIcon() : getDisabledIcon();
		if (icon != null) {
			// The icon shifts one pixel down and right while pressed.
			int dx = m.isPressed() && m.isArmed() ? 1 : 0;
			icon.paintIcon(this, g, (getWidth() - icon.getIconWidth()) / 2 + dx, (getHeight() - icon.getIconHeight()) / 2 + dx);
		}
		g.dispose();
	}
}
