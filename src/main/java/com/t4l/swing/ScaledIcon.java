/*
 * Wraps an icon and reports and paints it at a scale: the size methods round the scaled sides, and
 * paintIcon scales a copy of the graphics around the target point. A null icon has zero size and
 * paints nothing.
 */
package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Paints another icon at a scale.
 */
public class ScaledIcon implements Icon {
	Icon icon;
	float scale;

	public ScaledIcon(Icon icon) {
		this(icon, 1f);
	}

	public ScaledIcon(Icon icon, float scale) {
		this.icon = icon;
		this.scale = scale;
	}

	/**
	 * Scales the icon so that its larger side is the given size.
	 */
	public ScaledIcon(Icon icon, int size) {
		// Math.max guards against a zero-size icon; a 32x16 icon with size 24 gives scale 0.75.
		this(icon, size / (float) Math.max(1, Math.max(icon.getIconWidth(), icon.getIconHeight())));
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getIconWidth() {
		// Adding .5 before truncating rounds to the nearest pixel; 15 at scale 0.75 is 11.25,
		// which gives 11.
		return icon == null ? 0 : (int) (icon.getIconWidth() * scale + .5f);
	}

	public int getIconHeight() {
		return icon == null ? 0 : (int) (icon.getIconHeight() * scale + .5f);
	}

	public void paintIcon(Component c, Graphics g0, int x, int y) {
		if (icon == null)
			return;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.translate(x, y);
		g.scale(scale, scale);
		icon.paintIcon(c, g, 0, 0);
		g.dispose();
	}
}
