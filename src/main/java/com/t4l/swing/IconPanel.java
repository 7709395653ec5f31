package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel showing an icon at its top left, as large as the icon.
 */
public class IconPanel extends JPanel {
	Icon icon;

	public IconPanel(Icon icon) {
		this.icon = icon;
		setOpaque(false);
	}

	public Dimension getPreferredSize() {
		return new Dimension(icon.getIconWidth(), icon.getIconHeight());
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		icon.paintIcon(this, g, 0, 0);
	}
}
