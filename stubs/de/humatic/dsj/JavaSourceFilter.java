/*
 * Plain stand-in for DirectShow for Java's JavaSourceFilter: a frame that Java code draws on,
 * to be submitted to its JavaSourceGraph.
 */
package de.humatic.dsj;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class JavaSourceFilter {
	BufferedImage image;
	Graphics2D graphics;

	JavaSourceFilter(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public Graphics2D getDrawingSurface() {
		if (graphics == null)
			graphics = image.createGraphics();
		return graphics;
	}
}
