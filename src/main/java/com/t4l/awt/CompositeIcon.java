/*
 * Sums the two widths and takes the larger height, treating a null icon as zero. paintIcon offsets
 * each icon down by half the difference in height.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Two icons side by side, both centered vertically. */
public class CompositeIcon implements Icon {
	Icon left, right;
	String description;

	public CompositeIcon(Icon left, Icon right, String description) {
		this.left = left;
		this.right = right;
		this.description = description;
	}

	public int getIconWidth() {
		return (left == null ? 0 : left.getIconWidth()) + (right == null ? 0 : right.getIconWidth());
	}

	public int getIconHeight() {
		return Math.max(left == null ? 0 : left.getIconHeight(), right == null ? 0 : right.getIconHeight());
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int h = getIconHeight();
		if (left != null) {
			// Example: heights 10 and 16 put the left icon 3 pixels below y.
			left.paintIcon(c, g, x, y + (h - left.getIconHeight()) / 2);
			x += left.getIconWidth();
		}
		if (right != null) right.paintIcon(c, g, x, y + (h - right.getIconHeight()) / 2);
	}

	public String toString() {
		return description;
	}
}
