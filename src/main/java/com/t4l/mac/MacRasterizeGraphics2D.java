package com.t4l.mac;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

/**
 * Prints a page in the layers a MacPeekGraphics2D found on an earlier pass: everything painted in
 * a layer is drawn into one image, which goes to the printer as a whole when the layer ends.
 * Text ends a layer and is drawn straight to the printer, so it stays sharp. Painting outside any
 * recorded layer also goes straight to the printer.
 */
public class MacRasterizeGraphics2D extends AbstractGraphics2D {
	/** Layer images hold this many pixels per unit of page space. */
	static final int RESOLUTION = 3;

	/** Shared by a graphics and the copies made with create(). */
	static class Layers {
		Graphics2D target;
		MacPeekGraphics2D peek;
		int index = 0;
		Rectangle bounds;
		BufferedImage image;
	}

	final Layers layers;
	boolean disposed = false;

	private static Graphics2D fmg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	public MacRasterizeGraphics2D(Graphics2D target, MacPeekGraphics2D peek) {
		super(false);
		gc = new GraphicContext();
		layers = new Layers();
		layers.target = target;
		layers.peek = peek;
		setFont(target.getFont());
		setColor(target.getColor());
		setBackground(target.getBackground());
	}

	private MacRasterizeGraphics2D(MacRasterizeGraphics2D m) {
		super(m);
		layers = m.layers;
	}

	/** The recorded area of the current layer, or null when it has none. */
	private Rectangle currentLayer() {
		if (layers.peek == null)
			return null;
		synchronized (layers.peek.layers) {
			if (layers.index >= layers.peek.layers.size())
				return null;
			Object obj = layers.peek.layers.get(layers.index);
			return obj instanceof Rectangle ? (Rectangle)obj : null;
		}
	}

	/**
	 * A graphics with this one's state that paints into the current layer's image, or onto the
	 * printer when there is no layer. The caller disposes it.
	 */
	private Graphics2D open() {
		Rectangle r = currentLayer();
		Graphics2D g;
		if (r == null || r.width <= 0 || r.height <= 0) {
			g = (Graphics2D)layers.target.create();
		} else {
			if (layers.image == null) {
				layers.bounds = r;
				layers.image = new BufferedImage(r.width * RESOLUTION, r.height * RESOLUTION, BufferedImage.TYPE_INT_ARGB);
			}
			g = layers.image.createGraphics();
			g.scale(RESOLUTION, RESOLUTION);
			g.translate(-r.x, -r.y);
		}
		g.transform(getTransform());
		g.setRenderingHints(getRenderingHints());
		g.setPaint(getPaint());
		g.setStroke(getStroke());
		g.setComposite(getComposite());
		g.setFont(getFont());
		g.setBackground(getBackground());
		if (getClip() != null)
			g.clip(getClip());
		return g;
	}

	/** Sends the current layer's image to the printer. */
	private void flushLayer() {
		if (layers.image == null)
			return;
		Graphics2D g = (Graphics2D)layers.target.create();
		Rectangle r = layers.bounds;
		g.drawImage(layers.image, r.x, r.y, r.width, r.height, null);
		g.dispose();
		layers.image.flush();
		layers.image = null;
		layers.bounds = null;
	}

	/** Text ends a layer that holds painting, as it did when the page was peeked. */
	private void endLayer() {
		if (currentLayer() == null)
			return;
		flushLayer();
		layers.index++;
	}

	/** Prints what is left of the last layer. */
	public void finish() {
		flushLayer();
	}

	public void draw(Shape s) {
		if (disposed)
			return;
		Graphics2D g = open();
		g.draw(s);
		g.dispose();
	}

	public void fill(Shape s) {
		if (disposed)
			return;
		Graphics2D g = open();
		g.fill(s);
		g.dispose();
	}

	public void drawRenderedImage(RenderedImage image, AffineTransform t) {
		if (disposed)
			return;
		Graphics2D g = open();
		g.drawRenderedImage(image, t);
		g.dispose();
	}

	public void drawRenderableImage(RenderableImage image, AffineTransform t) {
		if (disposed)
			return;
		Graphics2D g = open();
		g.drawRenderableImage(image, t);
		g.dispose();
	}

	public boolean drawImage(Image image, int x, int y, ImageObserver obs) {
		if (disposed)
			return true;
		Graphics2D g = open();
		boolean b = g.drawImage(image, x, y, obs);
		g.dispose();
		return b;
	}

	public boolean drawImage(Image image, int x, int y, int w, int h, ImageObserver obs) {
		if (disposed)
			return true;
		Graphics2D g = open();
		boolean b = g.drawImage(image, x, y, w, h, obs);
		g.dispose();
		return b;
	}

	public void drawString(String s, float x, float y) {
		if (disposed)
			return;
		endLayer();
		Graphics2D g = open();
		g.drawString(s, x, y);
		g.dispose();
	}

	public void drawString(AttributedCharacterIterator aci, float x, float y) {
		if (disposed)
			return;
		endLayer();
		Graphics2D g = open();
		g.drawString(aci, x, y);
		g.dispose();
	}

	public void drawGlyphVector(GlyphVector v, float x, float y) {
		if (disposed)
			return;
		endLayer();
		Graphics2D g = open();
		g.drawGlyphVector(v, x, y);
		g.dispose();
	}

	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		if (disposed)
			return;
		Graphics2D g = open();
		g.copyArea(x, y, w, h, dx, dy);
		g.dispose();
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return layers.target.getDeviceConfiguration();
	}

	public FontMetrics getFontMetrics(Font f) {
		return fmg.getFontMetrics(f);
	}

	public void setXORMode(Color c) {
		// The printer cannot read back what it printed, so XOR painting is not kept.
		setPaintMode();
	}

	public Graphics create() {
		return new MacRasterizeGraphics2D(this);
	}

	public void dispose() {
		disposed = true;
	}
}
