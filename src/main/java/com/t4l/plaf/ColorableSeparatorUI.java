package com.t4l.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.SeparatorUI;

/**
 * Paints a separator as one line in its own foreground color, so that setForeground() changes
 * its color on every look and feel. One instance may be shared by many separators.
 */
public class ColorableSeparatorUI extends SeparatorUI {

	public void installUI(JComponent c) {
		Color fg = c.getForeground();
		if(fg==null || fg instanceof javax.swing.plaf.UIResource) {
			Color defaultColor = UIManager.getColor("Separator.foreground");
			c.setForeground(defaultColor==null ? Color.gray : defaultColor);
		}
		c.setOpaque(false);
	}

	public void paint(Graphics g, JComponent c) {
		JSeparator s = (JSeparator)c;
		g.setColor(c.getForeground());
		if(s.getOrientation()==SwingConstants.VERTICAL) {
			int x = c.getWidth() / 2;
			g.drawLine(x, 0, x, c.getHeight());
		} else {
			int y = c.getHeight() / 2;
			g.drawLine(0, y, c.getWidth(), y);
		}
	}

	public Dimension getPreferredSize(JComponent c) {
		if(((JSeparator)c).getOrientation()==SwingConstants.VERTICAL)
			return new Dimension(3, 0);
		return new Dimension(0, 3);
	}
}
