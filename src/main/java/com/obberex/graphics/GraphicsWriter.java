/*
 * Stands in for a real Graphics2D while painting code runs, turning each call into a
 * GraphicInstruction appended to a list instead of pixels. The inherited OptimizedGraphics2D runs
 * with mask 0, and its g is only a scratch graphics that holds the transform, clip, stroke, font
 * and composite for the instructions to read. Every shape call ends in fill or draw, text first
 * becomes outline shapes, and every image call that records anything ends in addImage. Copies made
 * by create share the list, so getInstructions returns, in call order, what all of them recorded.
 */
package com.obberex.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;
import java.util.Vector;

/**
 * A Graphics2D that paints nothing and records what is painted on it instead: each fill, draw
 * and image as a GraphicInstruction, in user space with the transform and opacity of the moment.
 * Text is recorded as the fill of its outline. The transform, clip, font and hints are kept by a
 * scratch graphics. With applyClip, recorded shapes are cut to the clip.
 */
public class GraphicsWriter extends OptimizedGraphics2D {
	/**
	 * Shared by this writer and every copy it creates; each appended instruction stays in call
	 * order.
	 */
	final Vector instructions;
	final boolean applyClip;

	public GraphicsWriter(boolean applyClip) {
		// The scratch graphics comes from a 1 by 1 ARGB image, since nothing painted on it is
		// kept; only its state is read.
		this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics(), applyClip, new Vector());
	}

	GraphicsWriter(Graphics2D scratch, boolean applyClip, Vector instructions) {
		super(scratch, 0);
		this.applyClip = applyClip;
		this.instructions = instructions;
	}

	public Graphics create() {
		GraphicsWriter w = new GraphicsWriter((Graphics2D) g.create(), applyClip, instructions);
		// The copy starts with this writer's paint, so instructions it records use the same paint
		// until it is changed.
		w.currentPaint = currentPaint;
		return w;
	}

	/**
	 * The instructions recorded so far, by all the copies of this writer. With join, a fill
	 * followed by a draw of the same shape under the same transform becomes one
	 * BasicShapeInstruction.
	 */
	public GraphicInstruction[] getInstructions(boolean join) {
		Vector v = new Vector();
		// The loop holds the list's lock so that a copy adding at the same time cannot shift the
		// entries between the size check and the get calls.
		synchronized (instructions) {
			for (int i = 0; i < instructions.size(); i++) {
				Object o = instructions.get(i);
				if (join && o instanceof FillInstruction && i + 1 < instructions.size() && instructions.get(i + 1) instanceof DrawInstruction) {
					FillInstruction f = (FillInstruction) o;
					DrawInstruction d = (DrawInstruction) instructions.get(i + 1);
					// Shape equality is whatever equals of the shape class decides. For example,
					// the list fill A, draw A, draw B becomes BasicShape A, draw B; the i++ below
					// skips the draw that was joined.
					if (f.shape.equals(d.shape) && f.transform.equals(d.transform) && f.opacity == d.opacity) {
						v.add(new BasicShapeInstruction(f, d));
						i++;
						continue;
					}
				}
				v.add(o);
			}
		}
		return (GraphicInstruction[]) v.toArray(new GraphicInstruction[v.size()]);
	}

	float getOpacity() {
		Composite c = g.getComposite();
		// Only an AlphaComposite yields an opacity, its alpha whatever its rule; any other
		// composite is recorded as 1.
		return c instanceof AlphaComposite ? ((AlphaComposite) c).getAlpha() : 1;
	}

	/** The shape cut to the clip when applyClip is on; null when nothing of it is left. */
	Shape clipped(Shape s) {
		Shape clip = g.getClip();
		// Without applyClip, or with no clip set, the shape is returned as it came.
		if (!applyClip || clip == null) return s;
		Area a = new Area(s);
		a.intersect(new Area(clip));
		// The cut is done with Areas in user space, where both the shape and the clip are given;
		// the result is a new GeneralPath, not the original shape.
		return a.isEmpty() ? null : new GeneralPath(a);
	}

	void add(GraphicInstruction i) {
		instructions.add(i);
	}

	public void fill(Shape s) {
		s = clipped(s);
		if (s != null) add(new FillInstruction(s, currentPaint, g.getTransform(), getOpacity()));
	}

	public void draw(Shape s) {
		if (applyClip && g.getClip() != null) {
			// The stroked outline is only tested against the clip: a draw wholly outside it is
			// dropped, while any other draw records the uncut shape with its stroke.
			if (clipped(g.getStroke().createStrokedShape(s)) == null) return;
		}
		add(new DrawInstruction(s, g.getStroke(), currentPaint, g.getTransform(), getOpacity()));
	}

	public void drawGlyphVector(GlyphVector v, float x, float y) {
		fill(v.getOutline(x, y));
	}

	public void drawString(String str, float x, float y) {
		// The outline uses the current font and render context, moved to x, y; the resulting fill
		// is then clipped and recorded like any other.
		if (str.length() > 0) fill(new TextLayout(str, getFont(), getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (iterator.getEndIndex() > iterator.getBeginIndex())
			fill(new TextLayout(iterator, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int w, int h) {
		fill(new Rectangle2D.Float(x, y, w, h));
	}

	public void clearRect(int x, int y, int w, int h) {
		Paint p = currentPaint;
		Composite c = g.getComposite();
		currentPaint = getBackground();
		// The background is filled under the Src composite, so the recorded opacity is 1 whatever
		// composite was set; the paint and composite are put back afterwards, so later calls see
		// no change.
		g.setComposite(AlphaComposite.Src);
		fillRect(x, y, w, h);
		g.setComposite(c);
		currentPaint = p;
	}

	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
		draw(new RoundRectangle2D.Float(x, y, w, h, aw, ah));
	}

	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
		fill(new RoundRectangle2D.Float(x, y, w, h, aw, ah));
	}

	public void drawOval(int x, int y, int w, int h) {
		draw(new Ellipse2D.Float(x, y, w, h));
	}

	public void fillOval(int x, int y, int w, int h) {
		fill(new Ellipse2D.Float(x, y, w, h));
	}

	public void drawArc(int x, int y, int w, int h, int start, int extent) {
		draw(new Arc2D.Float(x, y, w, h, start, extent, Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int w, int h, int start, int extent) {
		fill(new Arc2D.Float(x, y, w, h, start, extent, Arc2D.PIE));
	}

	public void drawPolyline(int[] xs, int[] ys, int n) {
		// With no points there is nothing to draw; a single point gives a path holding only its
		// moveTo.
		if (n < 1) return;
		GeneralPath p = new GeneralPath();
		p.moveTo(xs[0], ys[0]);
		for (int i = 1; i < n; i++) {
			p.lineTo(xs[i], ys[i]);
		}
		draw(p);
	}

	public void drawPolygon(int[] xs, int[] ys, int n) {
		draw(new Polygon(xs, ys, n));
	}

	public void fillPolygon(int[] xs, int[] ys, int n) {
		fill(new Polygon(xs, ys, n));
	}

	/** The image as a BufferedImage, or null while it is not loaded. */
	static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage) return (BufferedImage) img;
		// An Image that is not yet loaded reports -1 here, which turns into a null result and a
		// false return from the drawImage calls.
		int w = img.getWidth(null), h = img.getHeight(null);
		if (w <= 0 || h <= 0) return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		// Other Image types are copied into a new ARGB image so that every ImageInstruction holds
		// a BufferedImage.
		g2.drawImage(img, 0, 0, null);
		g2.dispose();
		return bi;
	}

	boolean addImage(Image img, double x, double y, double w, double h, Color bg) {
		BufferedImage bi = toBufferedImage(img);
		if (bi == null) return false;
		// A negative width or height stands for the image's own size, as the calls without a size
		// pass -1.
		if (w < 0) w = bi.getWidth();
		if (h < 0) h = bi.getHeight();
		Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
		// An image wholly outside the clip records nothing, yet still returns true, as nothing is
		// left to wait for.
		if (applyClip && g.getClip() != null && !g.getClip().intersects(r)) return true;
		if (bg != null) {
			Paint p = currentPaint;
			currentPaint = bg;
			// A background color is recorded as a filled rectangle of the destination area placed
			// before the image, with the paint restored afterwards.
			fill(r);
			currentPaint = p;
		}
		add(new ImageInstruction(bi, r, g.getTransform(), getOpacity()));
		return true;
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return addImage(img, x, y, -1, -1, null);
	}

	public boolean drawImage(Image img, int x, int y, int w, int h, ImageObserver observer) {
		return addImage(img, x, y, w, h, null);
	}

	public boolean drawImage(Image img, int x, int y, Color bg, ImageObserver observer) {
		return addImage(img, x, y, -1, -1, bg);
	}

	public boolean drawImage(Image img, int x, int y, int w, int h, Color bg, ImageObserver observer) {
		return addImage(img, x, y, w, h, bg);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bg,
			ImageObserver observer) {
		BufferedImage bi = toBufferedImage(img);
		if (bi == null) return false;
		int x = Math.max(0, Math.min(sx1, sx2)), y = Math.max(0, Math.min(sy1, sy2));
		// The source rectangle is clamped to the image: with corners 10 and 50 on a 30-wide image,
		// x is 10 and w is min(20, 40) = 20.
		int w = Math.min(bi.getWidth() - x, Math.abs(sx2 - sx1)), h = Math.min(bi.getHeight() - y, Math.abs(sy2 - sy1));
		// A source area that is empty after clamping records nothing and returns true.
		if (w <= 0 || h <= 0) return true;
		// The destination is the box between the two corners, whichever order they were given in.
		return addImage(bi.getSubimage(x, y, w, h), Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1), bg);
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		AffineTransform t = g.getTransform();
		// The image's transform is joined onto the scratch transform only for the time of the
		// call, so the instruction records the combined transform and later calls see the old one.
		g.transform(xform);
		boolean b = addImage(img, 0, 0, -1, -1, null);
		g.setTransform(t);
		return b;
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// The filter is applied at once, so the recorded image is the filtered result and the op
		// is not kept.
		addImage(op == null ? img : op.filter(img, null), x, y, -1, -1, null);
	}

	public void drawRenderedImage(java.awt.image.RenderedImage img, AffineTransform xform) {
		if (img instanceof BufferedImage) drawImage((BufferedImage) img, xform, null);
		else if (img != null) {
			java.awt.image.ColorModel cm = img.getColorModel();
			// The data is copied into a raster that starts at 0, 0, and the transform is moved by
			// the image's minimum x and y, so the image keeps its place.
			java.awt.image.WritableRaster r = img.copyData(null).createWritableTranslatedChild(0, 0);
			AffineTransform t = new AffineTransform(xform);
			t.translate(img.getMinX(), img.getMinY());
			drawImage(new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null), t, null);
		}
	}

	public void drawRenderableImage(java.awt.image.renderable.RenderableImage img, AffineTransform xform) {
		// A null default rendering is passed on and ignored by drawRenderedImage.
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public String toString() {
		return "GraphicsWriter[" + instructions.size() + " instructions]";
	}
}
