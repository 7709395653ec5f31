/*
 * Paints another icon darker. The icon is drawn into an ARGB image, then each pixel's red, green
 * and blue are scaled down and the image is drawn at x, y.
 */
package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/** An icon drawn darker: each color channel is cut by the given share (0 to 1). */
public class ShadowIcon implements Icon {
	Icon icon;
	float amount;

	public ShadowIcon(Icon icon, float amount) {
		this.icon = icon;
		this.amount = amount;
	}

	public int getIconWidth() {
		return icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int w = getIconWidth(), h = getIconHeight();
		// BufferedImage rejects a zero or negative size, so such icons paint nothing.
		if (w <= 0 || h <= 0) return;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		icon.paintIcon(c, g2, 0, 0);
		g2.dispose();
		int[] rgb = bi.getRGB(0, 0, w, h, null, 0, w);
		// With amount 0.25, f is 0.75: a red of 200 becomes 150. Alpha is kept. An amount of 1
		// gives black, and 0 leaves the icon unchanged.
		float f = 1 - amount;
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			rgb[i] = (p & 0xff000000) | ((int) (((p >> 16) & 0xff) * f) << 16) | ((int) (((p >> 8) & 0xff) * f) << 8) | (int) ((p & 0xff) * f);
		}
		bi.setRGB(0, 0, w, h, rgb, 0, w);
		g.drawImage(bi, x, y, null);
	}
}
