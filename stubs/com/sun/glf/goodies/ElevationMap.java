/*
 * Small working replacement for the GLF library's ElevationMap: the heights of a surface, read
 * from the brightness of an image that is tiled over the plane.
 */
package com.sun.glf.goodies;

import java.awt.image.BufferedImage;

public class ElevationMap {
	int width, height;
	/** Heights from 0 to maxHeight, row by row. */
	float[] heights;

	/**
	 * @param image the image whose brightness gives the heights
	 * @param brightIsHigh true when white is the highest point, false when black is
	 * @param maxHeight the height of the highest point
	 */
	public ElevationMap(BufferedImage image, boolean brightIsHigh, double maxHeight) {
		width = image.getWidth();
		height = image.getHeight();
		heights = new float[width * height];
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++) {
				int rgb = row[x];
				double lum = (0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff)) / 255.0;
				if (!brightIsHigh)
					lum = 1 - lum;
				heights[y * width + x] = (float) (lum * maxHeight);
			}
		}
	}

	/** The height at (x, y), the image being repeated in both directions. */
	float getHeight(int x, int y) {
		x %= width;
		y %= height;
		if (x < 0)
			x += width;
		if (y < 0)
			y += height;
		return heights[y * width + x];
	}

	/** The unit normal of the surface at (x, y), from the slopes to the neighbouring points. */
	void getNormal(int x, int y, double[] n) {
		double dx = (getHeight(x + 1, y) - getHeight(x - 1, y)) / 2.0;
		double dy = (getHeight(x, y + 1) - getHeight(x, y - 1)) / 2.0;
		double len = Math.sqrt(dx * dx + dy * dy + 1);
		n[0] = -dx / len;
		n[1] = -dy / len;
		n[2] = 1 / len;
	}
}
