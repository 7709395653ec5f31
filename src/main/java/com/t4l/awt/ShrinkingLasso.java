package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

/**
 * Finds the outline of the visible part of an image, as a lasso drawn around it and pulled in
 * until it touches pixels: on every step-th row the lasso holds the leftmost and rightmost pixel
 * whose alpha is above the threshold.
 */
public class ShrinkingLasso {

	/**
	 * Stores the outline of the pixels of bi (within region, or all of it when region is null)
	 * in dest; dest is left empty when no pixel is visible.
	 */
	public static void tracePixels(GeneralPath dest, BufferedImage bi, Rectangle region, int step, int alphaThreshold) {
		dest.reset();
		Rectangle r = region == null ? new Rectangle(0, 0, bi.getWidth(), bi.getHeight()) : region.intersection(new Rectangle(0, 0,
				bi.getWidth(), bi.getHeight()));
		if (r.isEmpty()) return;
		step = Math.max(1, step);
		int rowCount = (r.height + step - 1) / step + 1;
		int[] ys = new int[rowCount], lefts = new int[rowCount], rights = new int[rowCount];
		int n = 0;
		int[] row = new int[r.width];
		for (int a = 0; a < rowCount; a++) {
			int y = Math.min(r.y + a * step, r.y + r.height - 1);
			if (n > 0 && ys[n - 1] == y) continue;
			bi.getRGB(r.x, y, r.width, 1, row, 0, r.width);
			int left = -1, right = -1;
			for (int x = 0; x < r.width; x++) {
				if ((row[x] >>> 24) > alphaThreshold) {
					if (left < 0) left = x;
					right = x;
				}
			}
			if (left < 0) continue;
			ys[n] = y;
			lefts[n] = r.x + left;
			rights[n] = r.x + right + 1;
			n++;
		}
		if (n == 0) return;
		// down the left side, from the top of the first row to the bottom of the last
		dest.moveTo(lefts[0], ys[0]);
		for (int i = 0; i < n; i++) {
			dest.lineTo(lefts[i], ys[i] + (i == n - 1 ? 1 : 0));
		}
		for (int i = n - 1; i >= 0; i--) {
			dest.lineTo(rights[i], ys[i] + (i == n - 1 ? 1 : 0));
		}
		dest.closePath();
	}
}
