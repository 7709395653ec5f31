/*
 * Crops an image member's bitmap to the box of pixels whose alpha is nonzero, then moves and
 * shrinks its untransformed bounds so the kept pixels stay in place. It does nothing when there is
 * no bitmap or when the box already fills it; a wholly transparent bitmap becomes one clear pixel.
 * The member's lock state is cleared for the edits and restored afterwards.
 */
package com.t4l.visual.job;

import com.t4l.job.Job;
import com.t4l.visual.VisualImage;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Crops an image member to its opaque pixels, keeping them where they were. A wholly
 * transparent image becomes one transparent pixel.
 */
public class CropJob extends Job {

	final VisualImage image;

	public CropJob(VisualImage image) {
		this.image = image;
	}

	public void run() {
		BufferedImage bi = image.getBufferedImage();
		if (bi == null) return;
		int w = bi.getWidth(), h = bi.getHeight();
		// The sentinels mean that maxX stays -1 when no pixel has any alpha.
		int minX = w, minY = h, maxX = -1, maxY = -1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if ((bi.getRGB(x, y) >>> 24) != 0) {
					if (x < minX) minX = x;
					if (x > maxX) maxX = x;
					if (y < minY) minY = y;
					if (y > maxY) maxY = y;
				}
			}
		}
		if (minX == 0 && minY == 0 && maxX == w - 1 && maxY == h - 1) return;
		boolean locked = image.isLocked();
		image.setLocked(false);
		Rectangle2D r = image.getBounds(false, false);
		if (maxX < 0) {
			image.setBufferedImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
			image.setUntransformedBounds(new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth() / w, r.getHeight() / h));
		} else {
			BufferedImage cropped = new BufferedImage(maxX - minX + 1, maxY - minY + 1, BufferedImage.TYPE_INT_ARGB);
			java.awt.Graphics2D g = cropped.createGraphics();
			g.drawImage(bi, -minX, -minY, null);
			g.dispose();
			// With bounds 200 wide over 100 pixels, sx is 2, so minX 10 shifts x by 20 and a
			// 50-pixel crop spans 100.
			double sx = r.getWidth() / w, sy = r.getHeight() / h;
			image.setBufferedImage(cropped);
			image.setUntransformedBounds(new Rectangle2D.Double(r.getX() + minX * sx, r.getY() + minY * sy,
					cropped.getWidth() * sx, cropped.getHeight() * sy));
		}
		image.setLocked(locked);
	}
}
