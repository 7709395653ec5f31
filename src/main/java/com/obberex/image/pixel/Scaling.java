package com.obberex.image.pixel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Scales sizes and images to fit in a box, keeping their proportions. */
public class Scaling {

	/** The largest size with the proportions of size that fits in max. */
	public static Dimension scaleDimensionsProportionally(Dimension size, Dimension max) {
		double scale = Math.min(max.getWidth() / size.getWidth(), max.getHeight() / size.getHeight());
		return new Dimension(Math.max(1, (int) Math.round(size.width * scale)), Math.max(1, (int) Math.round(size.height * scale)));
	}

	/** A new image: bi scaled to the largest size that fits in width by height. */
	public static BufferedImage scaleProportionally(BufferedImage bi, int width, int height) {
		Dimension d = scaleDimensionsProportionally(new Dimension(bi.getWidth(), bi.getHeight()), new Dimension(width, height));
		BufferedImage dest = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(bi, 0, 0, d.width, d.height, null);
		g.dispose();
		return dest;
	}
}
