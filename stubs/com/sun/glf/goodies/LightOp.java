/*
 * Small working replacement for the GLF library's LightOp: lights each pixel of an image as the
 * point of a LitSurface at the same place.
 */
package com.sun.glf.goodies;

import java.awt.image.BufferedImage;

public class LightOp {
	LitSurface surface;

	public LightOp(LitSurface surface) {
		this.surface = surface;
	}

	/**
	 * Writes into dest (a new ARGB image when null) the colors of src multiplied by the light
	 * that falls on the surface, alpha unchanged. Returns dest.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		int w = src.getWidth(), h = src.getHeight();
		if (dest == null)
			dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		w = Math.min(w, dest.getWidth());
		h = Math.min(h, dest.getHeight());
		int[] row = new int[w];
		double[] normal = new double[3], light = new double[3];
		for (int y = 0; y < h; y++) {
			src.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int argb = row[x];
				surface.getLighting(x, y, normal, light);
				int r = clamp(((argb >> 16) & 0xff) * light[0]);
				int g = clamp(((argb >> 8) & 0xff) * light[1]);
				int b = clamp((argb & 0xff) * light[2]);
				row[x] = (argb & 0xff000000) | (r << 16) | (g << 8) | b;
			}
			dest.setRGB(0, y, w, 1, row, 0, w);
		}
		return dest;
	}

	private static int clamp(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
	}
}
