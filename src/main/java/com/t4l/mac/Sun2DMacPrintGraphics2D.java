package com.t4l.mac;

import com.obberex.graphics.OptimizedGraphics2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

/**
 * A Graphics2D used when printing on a Mac under the Sun 2D renderer, whose print pipeline only
 * handles plain colors. A shape filled with any other paint (gradients, textures) is painted into
 * an image first, and the image is printed through a clip of the shape.
 */
public class Sun2DMacPrintGraphics2D extends OptimizedGraphics2D {

	public Sun2DMacPrintGraphics2D(Graphics2D g) {
		super(g);
	}

	public void fill(Shape shape) {
		Paint paint = getPaint();
		if (paint == null || paint instanceof Color) {
			super.fill(shape);
			return;
		}
		Rectangle r = new Area(shape).getBounds();
		if (r.width <= 0 || r.height <= 0)
			return;
		BufferedImage bi = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		g2.translate(-r.x, -r.y);
		g2.setPaint(paint);
		g2.fill(r);
		g2.dispose();
		Shape oldClip = getClip();
		AffineTransform t = getTransform();
		clip(shape);
		drawImage(bi, r.x, r.y, r.width, r.height, null);
		setTransform(t);
		setClip(oldClip);
		bi.flush();
	}

	public Graphics create() {
		Graphics g = super.create();
		if (g instanceof Graphics2D)
			return new Sun2DMacPrintGraphics2D((Graphics2D)g);
		return g;
	}
}
