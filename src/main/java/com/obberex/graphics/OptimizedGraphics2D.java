/*
 * Forwards each Graphics2D call to the wrapped graphics g, and for some calls first asks isVisible
 * whether the result could show. Shapes, lines, rectangles, round rectangles, ovals, arcs, glyph
 * vectors and two of the image calls are tested; strings, polygons, polylines, clearRect, copyArea
 * and the other image calls always go through. Setting a paint, stroke or composite can be skipped
 * when nothing would change. The paint is tracked in currentPaint, which the transparency test and
 * getPaint both read. A zero mask makes every call a plain pass-through, as FlattenTextGraphics2D
 * and GraphicsWriter use it.
 */
package com.obberex.graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that hands every call on to another one, leaving out the work that cannot change
 * a pixel. The mask says which savings are made: drawing that lies wholly outside the clip
 * (OPTIMIZE_CLIPPING), drawing in a fully transparent color or composite (OPTIMIZE_TRANSPARENT),
 * and setting a paint, stroke or composite that is already set (OPTIMIZE_STATE).
 */
public class OptimizedGraphics2D extends Graphics2D {
	/**
	 * Bit flags; a mask is any OR of them, and OPTIMIZE_ALL below sets all three.
	 */
	public static final long OPTIMIZE_CLIPPING = 1, OPTIMIZE_TRANSPARENT = 2, OPTIMIZE_STATE = 4;
	public static final long OPTIMIZE_ALL = OPTIMIZE_CLIPPING | OPTIMIZE_TRANSPARENT | OPTIMIZE_STATE;

	/** The graphics that does the painting. */
	public Graphics2D g;
	protected long mask;
	/**
	 * Kept up to date by setPaint and setColor, so the paint is known without asking g.
	 */
	protected Paint currentPaint;

	public OptimizedGraphics2D(Graphics2D g) {
		this(g, OPTIMIZE_ALL);
	}

	public OptimizedGraphics2D(Graphics2D g, long mask) {
		this.g = g;
		this.mask = mask;
		// Starts from the wrapped graphics' paint, so a new wrapper reports the right paint before
		// any set call.
		this.currentPaint = g.getPaint();
	}

	/**
	 * False when, by the mask, painting the shape (in user space, grown by margin) can be left out.
	 * A margin below 0 means the painting's reach is not known, and no clipping saving is made.
	 */
	protected boolean isVisible(Shape s, double margin) {
		if ((mask & OPTIMIZE_TRANSPARENT) != 0) {
			Composite c = g.getComposite();
			// Only the SRC_OVER rule is tested, where a zero source alpha leaves the destination
			// as it was; other rules go on to the clip test.
			boolean srcOver = c instanceof AlphaComposite && ((AlphaComposite) c).getRule() == AlphaComposite.SRC_OVER;
			// Only a Color paint is checked for zero alpha; gradients and other paints are always
			// thought visible here.
			if (srcOver && currentPaint instanceof Color && ((Color) currentPaint).getAlpha() == 0) return false;
			if (srcOver && ((AlphaComposite) c).getAlpha() == 0) return false;
		}
		if ((mask & OPTIMIZE_CLIPPING) != 0 && s != null && margin >= 0) {
			Shape clip = g.getClip();
			if (clip != null) {
				Rectangle2D r = s.getBounds2D();
				// The bounds grow by margin on every side: a 10 by 10 box at 0, 0 with margin 1
				// becomes 12 by 12 at -1, -1, so antialiased edges and stroke width count.
				r.setFrame(r.getX() - margin, r.getY() - margin, r.getWidth() + 2 * margin, r.getHeight() + 2 * margin);
				// Both the clip and the bounds are in user space, so the test holds under any
				// transform.
				if (!clip.intersects(r)) return false;
			}
		}
		return true;
	}

	private double strokeMargin() {
		Stroke s = g.getStroke();
		if (s instanceof java.awt.BasicStroke) {
			java.awt.BasicStroke b = (java.awt.BasicStroke) s;
			// Half the line width, times the miter limit when that is above 1, plus 1 for
			// antialiasing: width 4 with miter limit 10 gives 4 * 10 / 2 + 1 = 21.
			return b.getLineWidth() * Math.max(1, b.getMiterLimit()) / 2 + 1;
		}
		// A stroke of any other class has an unknown reach, so -1 turns the clipping test off for
		// it.
		return -1;
	}

	private boolean isVisible(double x, double y, double w, double h, double margin) {
		// Negative sizes are turned into a normal box: a line from (20, 5) to (10, 5) gives x 20
		// and w -10, tested as the box from x 10 to 20.
		return isVisible(new Rectangle2D.Double(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h)), margin);
	}

	public Graphics create() {
		// The copy keeps the mask and wraps a copy of g; its paint is read back from that copy.
		return new OptimizedGraphics2D((Graphics2D) g.create(), mask);
	}

	public void dispose() {
		// Disposing the wrapper disposes the wrapped graphics.
		g.dispose();
	}

	public String toString() {
		return "OptimizedGraphics2D[" + g + "]";
	}

	// drawing ========================================================================

	public void draw(Shape s) {
		// Outlines are tested with the stroke's reach as the margin.
		if (isVisible(s, strokeMargin())) g.draw(s);
	}

	public void fill(Shape s) {
		// Fills only need the 1-unit margin for antialiased edges.
		if (isVisible(s, 1)) g.fill(s);
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		return g.drawImage(img, xform, obs);
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		g.drawImage(img, op, x, y);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		g.drawRenderedImage(img, xform);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		g.drawRenderableImage(img, xform);
	}

	public void drawString(String str, int x, int y) {
		g.drawString(str, x, y);
	}

	public void drawString(String str, float x, float y) {
		g.drawString(str, x, y);
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		g.drawString(iterator, x, y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		g.drawString(iterator, x, y);
	}

	public void drawGlyphVector(GlyphVector v, float x, float y) {
		Rectangle2D r = v.getVisualBounds();
		// The visual bounds are given relative to the glyph origin, so they are moved to x, y
		// before the test.
		r.setRect(r.getX() + x, r.getY() + y, r.getWidth(), r.getHeight());
		if (isVisible(r, 1)) g.drawGlyphVector(v, x, y);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (isVisible(x1, y1, x2 - x1, y2 - y1, strokeMargin())) g.drawLine(x1, y1, x2, y2);
	}

	public void fillRect(int x, int y, int width, int height) {
		if (isVisible(x, y, width, height, 1)) g.fillRect(x, y, width, height);
	}

	public void clearRect(int x, int y, int width, int height) {
		g.clearRect(x, y, width, height);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (isVisible(x, y, width, height, strokeMargin())) g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (isVisible(x, y, width, height, 1)) g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawOval(int x, int y, int width, int height) {
		if (isVisible(x, y, width, height, strokeMargin())) g.drawOval(x, y, width, height);
	}

	public void fillOval(int x, int y, int width, int height) {
		if (isVisible(x, y, width, height, 1)) g.fillOval(x, y, width, height);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (isVisible(x, y, width, height, strokeMargin())) g.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (isVisible(x, y, width, height, 1)) g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolyline(xPoints, yPoints, nPoints);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolygon(xPoints, yPoints, nPoints);
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		g.fillPolygon(xPoints, yPoints, nPoints);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return g.drawImage(img, x, y, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		// A skipped image returns true, reporting it as fully drawn, so callers do not wait for
		// it.
		if (!isVisible(x, y, width, height, 1)) return true;
		return g.drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return g.drawImage(img, x, y, bgcolor, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		return g.drawImage(img, x, y, width, height, bgcolor, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		// The destination box runs between the two corners, in either order, after the
		// normalization in the private isVisible.
		if (!isVisible(dx1, dy1, dx2 - dx1, dy2 - dy1, 1)) return true;
		return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer) {
		return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		g.copyArea(x, y, width, height, dx, dy);
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		return g.hit(rect, s, onStroke);
	}

	// state ==========================================================================

	public GraphicsConfiguration getDeviceConfiguration() {
		return g.getDeviceConfiguration();
	}

	public void setComposite(Composite comp) {
		// A null composite is always passed on; an equal one is dropped only while OPTIMIZE_STATE
		// is set.
		if ((mask & OPTIMIZE_STATE) != 0 && comp != null && comp.equals(g.getComposite())) return;
		g.setComposite(comp);
	}

	public void setPaint(Paint paint) {
		// A null paint leaves both currentPaint and g unchanged.
		if (paint == null) return;
		// currentPaint is updated before the skip test, so getPaint is right even when g is not
		// called.
		currentPaint = paint;
		// The test is by identity, not equals: a new but equal paint object is still passed on.
		if ((mask & OPTIMIZE_STATE) != 0 && paint == g.getPaint()) return;
		g.setPaint(paint);
	}

	public void setStroke(Stroke s) {
		// Strokes are compared by equals, so an equal BasicStroke built again is not set twice.
		if ((mask & OPTIMIZE_STATE) != 0 && s != null && s.equals(g.getStroke())) return;
		g.setStroke(s);
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		g.setRenderingHint(hintKey, hintValue);
	}

	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return g.getRenderingHint(hintKey);
	}

	public void setRenderingHints(Map hints) {
		g.setRenderingHints(hints);
	}

	public void addRenderingHints(Map hints) {
		g.addRenderingHints(hints);
	}

	public RenderingHints getRenderingHints() {
		return g.getRenderingHints();
	}

	public void translate(int x, int y) {
		g.translate(x, y);
	}

	public void translate(double tx, double ty) {
		g.translate(tx, ty);
	}

	public void rotate(double theta) {
		g.rotate(theta);
	}

	public void rotate(double theta, double x, double y) {
		g.rotate(theta, x, y);
	}

	public void scale(double sx, double sy) {
		g.scale(sx, sy);
	}

	public void shear(double shx, double shy) {
		g.shear(shx, shy);
	}

	public void transform(AffineTransform tx) {
		g.transform(tx);
	}

	public void setTransform(AffineTransform tx) {
		g.setTransform(tx);
	}

	public AffineTransform getTransform() {
		return g.getTransform();
	}

	public Paint getPaint() {
		// Returns the tracked paint instead of asking g, so subclasses that change currentPaint
		// alone (as GraphicsWriter.clearRect does) are seen here.
		return currentPaint;
	}

	public Composite getComposite() {
		return g.getComposite();
	}

	public void setBackground(Color color) {
		g.setBackground(color);
	}

	public Color getBackground() {
		return g.getBackground();
	}

	public Stroke getStroke() {
		return g.getStroke();
	}

	public void clip(Shape s) {
		g.clip(s);
	}

	public FontRenderContext getFontRenderContext() {
		return g.getFontRenderContext();
	}

	public Color getColor() {
		return g.getColor();
	}

	public void setColor(Color c) {
		if (c == null) return;
		// A color is both tracked and always passed on; no state saving applies to setColor.
		currentPaint = c;
		g.setColor(c);
	}

	public void setPaintMode() {
		g.setPaintMode();
	}

	public void setXORMode(Color c1) {
		g.setXORMode(c1);
	}

	public Font getFont() {
		return g.getFont();
	}

	public void setFont(Font font) {
		g.setFont(font);
	}

	public FontMetrics getFontMetrics(Font f) {
		return g.getFontMetrics(f);
	}

	public Rectangle getClipBounds() {
		return g.getClipBounds();
	}

	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public Shape getClip() {
		// The clip comes back in current user space, which is what isVisible compares against.
		return g.getClip();
	}

	public void setClip(Shape clip) {
		g.setClip(clip);
	}
}
