/*
 * Records Java2D drawing calls as canvas members instead of pixels, so a painting routine can
 * produce an editable canvas. Every shape, string and line ends in fill, which transforms it to
 * device space, clips it and records it as a filled VisualShape. Images become VisualImages
 * carrying the full transform and clip. Graphics made by create share the members and filters
 * vectors with their parent but copy its state, so everything they draw lands in one recording.
 * getCanvas reads that recording; the filters run on each member before it is kept.
 */
package com.t4l.visual.graphics;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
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
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;
import java.util.Vector;

/**
 * A Graphics2D that records what is painted on it as members of a canvas: shapes filled or
 * stroked become VisualShapes, images become VisualImages, text becomes the shapes of its glyphs.
 * Only source-over and fully opaque clear composites can be recorded; with strict set, others
 * throw a VGException, otherwise they are painted as source-over.
 */
public class VisualGraphics2D extends Graphics2D {

	/** Changes or replaces each member before it is recorded; null leaves it out. */
	public interface Filter {
		/**
		 * The member returned is recorded in place of m. Returning null drops it, and later
		 * filters are not called.
		 */
		public VisualMember filter(VisualMember m);
	}

	/**
	 * Shared with every copy made by create, so drawing on any copy adds to the same list.
	 */
	private final Vector members;
	private final Vector filters;
	/**
	 * Decides whether unsupported composites and XOR mode throw or are ignored.
	 */
	private final boolean strict;

	/**
	 * Maps user space to device space. Members are recorded already in device space.
	 */
	private AffineTransform transform = new AffineTransform();
	private Paint paint = Color.black;
	private Color background = Color.white;
	private Stroke stroke = new BasicStroke(1);
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private Composite composite = AlphaComposite.SrcOver;
	/**
	 * Kept in device space. Null means nothing is clipped.
	 */
	private Shape clip;
	private RenderingHints hints = new RenderingHints(null);

	public VisualGraphics2D(boolean strict) {
		this(strict, new Vector(), new Vector());
	}

	private VisualGraphics2D(boolean strict, Vector members, Vector filters) {
		this.strict = strict;
		this.members = members;
		this.filters = filters;
	}

	public void addFilter(Filter f) {
		filters.add(f);
	}

	/** A transparent canvas as large as what was painted, holding the members recorded. */
	public VisualCanvas getCanvas() {
		// Union of the bounds of all recorded members.
		Rectangle2D r = null;
		for (int i = 0; i < members.size(); i++) {
			Rectangle2D b = ((VisualMember) members.get(i)).getBounds();
			if (r == null) r = (Rectangle2D) b.clone();
			else r.add(b);
		}
		// The size runs from the origin to the far edge of the union, rounded up and at least 1.
		// Members spanning x 10 to 20.5 and y 5 to 7 give a 21 by 7 canvas. An empty recording
		// gives 1 by 1.
		int w = r == null ? 1 : (int) Math.ceil(Math.max(1, r.getMaxX()));
		int h = r == null ? 1 : (int) Math.ceil(Math.max(1, r.getMaxY()));
		// Alpha 0 makes the canvas background transparent.
		VisualCanvas c = new VisualCanvas(new Color(255, 255, 255, 0), w, h);
		for (int i = 0; i < members.size(); i++) {
			c.add((VisualMember) members.get(i));
		}
		return c;
	}

	private void record(VisualMember m) {
		// The composite's alpha is applied before the filters run, so the filters see the member
		// with its alpha set.
		if (composite instanceof AlphaComposite && ((AlphaComposite) composite).getAlpha() < 1) {
			m.setAlpha(((AlphaComposite) composite).getAlpha());
		}
		// Stops as soon as a filter returns null.
		for (int i = 0; m != null && i < filters.size(); i++) {
			m = ((Filter) filters.get(i)).filter(m);
		}
		if (m != null) members.add(m);
	}

	private Shape clipped(Shape deviceShape) {
		if (clip == null) return deviceShape;
		Area a = new Area(deviceShape);
		a.intersect(new Area(clip));
		return a;
	}

	// PRAGMA MARK: drawing

	public void fill(Shape s) {
		// Empty shapes, and shapes the clip removes entirely, record nothing.
		Shape t = clipped(transform.createTransformedShape(s));
		if (t.getBounds2D().isEmpty()) return;
		VisualShape v = new VisualShape(t);
		// A CLEAR composite records a fill of the background colour, standing in for erasing.
		boolean clear = composite instanceof AlphaComposite && ((AlphaComposite) composite).getRule() == AlphaComposite.CLEAR;
		Paint p = clear ? background : paint;
		// Paint is defined in user space but the shape is in device space. A non-Color paint is
		// therefore kept only when the two spaces agree; otherwise getColor gives black.
		if (p instanceof Color || transform.isIdentity()) {
			v.setFill(p);
		} else {
			v.setFill(getColor());
		}
		v.setFillActive(true);
		v.setStrokeActive(false);
		record(v);
	}

	public void draw(Shape s) {
		// The stroke is applied in user space before the transform, so a scaled transform scales
		// line widths too.
		fill(stroke.createStrokedShape(s));
	}

	public void drawString(String str, float x, float y) {
		// An empty string records nothing.
		if (str.length() > 0) drawGlyphVector(font.createGlyphVector(getFontRenderContext(), str), x, y);
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		StringBuffer sb = new StringBuffer();
		// Only the characters are kept; their attributes are dropped and this graphics' font is
		// used.
		for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next()) {
			sb.append(c);
		}
		drawString(sb.toString(), x, y);
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// The outline is placed with its baseline at x, y.
		fill(g.getOutline(x, y));
	}

	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// Images that are not BufferedImages are first painted into an ARGB copy.
		BufferedImage bi = toBufferedImage(img);
		if (bi == null) return false;
		VisualImage v = new VisualImage(bi);
		// The recorded transform applies the current transform to the result of xform.
		AffineTransform t = new AffineTransform(transform);
		if (xform != null) t.concatenate(xform);
		v.setValue(VisualMember.TRANSFORM_KEY, t);
		if (clip != null) v.setClipping(clip, true);
		record(v);
		return true;
	}

	private static BufferedImage toBufferedImage(Image img) {
		if (img == null) return null;
		if (img instanceof BufferedImage) return (BufferedImage) img;
		int w = img.getWidth(null), h = img.getHeight(null);
		// An image whose size is not yet known reports -1, so nothing is drawn and the caller gets
		// false.
		if (w <= 0 || h <= 0) return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// The filter is run now, and only its result is recorded.
		drawImage(op == null ? img : op.filter(img, null), x, y, null);
	}

	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		// Rendered images that are not BufferedImages are ignored.
		if (img instanceof BufferedImage) drawImage((BufferedImage) img, xform, null);
	}

	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, AffineTransform.getTranslateInstance(x, y), observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		// A 100 by 50 image drawn at 200 by 25 gets a scale of 2 by 0.5.
		int w = img.getWidth(null), h = img.getHeight(null);
		if (w <= 0 || h <= 0) return false;
		AffineTransform t = AffineTransform.getTranslateInstance(x, y);
		t.scale(((double) width) / w, ((double) height) / h);
		return drawImage(img, t, observer);
	}

	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return drawImage(img, x, y, img.getWidth(null), img.getHeight(null), bgcolor, observer);
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		// The background is recorded as its own rectangle beneath the image, and the paint is
		// restored afterwards.
		if (bgcolor != null) {
			Paint p = paint;
			setPaint(bgcolor);
			fillRect(x, y, width, height);
			setPaint(p);
		}
		return drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer) {
		BufferedImage bi = toBufferedImage(img);
		if (bi == null || sx2 <= sx1 || sy2 <= sy1) return false;
		// The source area is cut to the image: sx1 = -5 and sx2 = 50 on a 40-wide image take x 0
		// to 40. That part is then stretched over the whole destination.
		BufferedImage part = bi.getSubimage(Math.max(0, sx1), Math.max(0, sy1), Math.min(bi.getWidth(), sx2) - Math.max(0, sx1),
				Math.min(bi.getHeight(), sy2) - Math.max(0, sy1));
		return drawImage(part, dx1, dy1, dx2 - dx1, dy2 - dy1, observer);
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			Color bgcolor, ImageObserver observer) {
		if (bgcolor != null) {
			Paint p = paint;
			setPaint(bgcolor);
			fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
			setPaint(p);
		}
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		// Both the shape and rect are compared in device space.
		Shape t = transform.createTransformedShape(onStroke ? stroke.createStrokedShape(s) : s);
		return t.intersects(rect);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new java.awt.geom.Line2D.Float(x1, y1, x2, y2));
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	/**
	 * Paint and composite are swapped only for this fill and then restored, so a CLEAR composite
	 * does not take effect here.
	 */
	public void clearRect(int x, int y, int width, int height) {
		Paint p = paint;
		Composite c = composite;
		paint = background;
		composite = AlphaComposite.SrcOver;
		fillRect(x, y, width, height);
		paint = p;
		composite = c;
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new java.awt.geom.RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new java.awt.geom.RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new java.awt.geom.Ellipse2D.Float(x, y, width, height));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new java.awt.geom.Ellipse2D.Float(x, y, width, height));
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		draw(new java.awt.geom.Arc2D.Float(x, y, width, height, startAngle, arcAngle, java.awt.geom.Arc2D.OPEN));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new java.awt.geom.Arc2D.Float(x, y, width, height, startAngle, arcAngle, java.awt.geom.Arc2D.PIE));
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		java.awt.geom.GeneralPath p = new java.awt.geom.GeneralPath();
		for (int i = 0; i < nPoints; i++) {
			// The first point starts the path; each later point adds a line to it.
			if (i == 0) p.moveTo(xPoints[i], yPoints[i]);
			else p.lineTo(xPoints[i], yPoints[i]);
		}
		draw(p);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new java.awt.Polygon(xPoints, yPoints, nPoints));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new java.awt.Polygon(xPoints, yPoints, nPoints));
	}

	/** Painted content can't be copied from the recording. */
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		// Nothing painted is kept as pixels, so there is nothing to copy.
		throw new UnsupportedOperationException("A recording can't copy what was painted.");
	}

	// PRAGMA MARK: state

	public Graphics create() {
		// The copy shares the recording but gets its own transform and hints, so changes on the
		// copy don't reach the parent. clip() replaces the clip field rather than changing the
		// shape, so the two can share the clip object.
		VisualGraphics2D g = new VisualGraphics2D(strict, members, filters);
		g.transform = new AffineTransform(transform);
		g.paint = paint;
		g.background = background;
		g.stroke = stroke;
		g.font = font;
		g.composite = composite;
		g.clip = clip;
		g.hints = (RenderingHints) hints.clone();
		return g;
	}

	/** The recording holds no native resources; what was recorded stays for getCanvas. */
	public void dispose() {
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		// Borrows the configuration of a 1 by 1 image's graphics.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		GraphicsConfiguration c = g.getDeviceConfiguration();
		g.dispose();
		return c;
	}

	public void setComposite(Composite comp) {
		if (comp instanceof AlphaComposite) {
			AlphaComposite a = (AlphaComposite) comp;
			// A partial CLEAR is rejected only when strict; otherwise fill draws it as a
			// background fill with that alpha.
			if (a.getRule() == AlphaComposite.CLEAR && a.getAlpha() < 1 && strict) {
				throw new VGException(VGException.PARTIAL_CLEAR_COMPOSITE, comp);
			}
			// Rules other than SRC_OVER and CLEAR are stored when not strict, and fill then treats
			// them as source-over.
			if (a.getRule() != AlphaComposite.SRC_OVER && a.getRule() != AlphaComposite.CLEAR && strict) {
				throw new VGException(VGException.ALPHACOMPOSITE_UNSUPPORTED, comp);
			}
		} else if (strict) {
			throw new VGException(VGException.COMPOSITE_UNSUPPORTED, comp);
		}
		// A composite that is not an AlphaComposite carries no alpha, so record treats it as plain
		// source-over.
		composite = comp;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setPaint(Paint p) {
		// Null leaves the current paint in place.
		if (p != null) paint = p;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setColor(Color c) {
		if (c != null) paint = c;
	}

	public Color getColor() {
		// A gradient or other non-Color paint is reported as black.
		return paint instanceof Color ? (Color) paint : Color.black;
	}

	public void setPaintMode() {
		composite = AlphaComposite.SrcOver;
	}

	public void setXORMode(Color c) {
		// When not strict, XOR mode is ignored and drawing keeps the current composite.
		if (strict) throw new VGException(VGException.XOR_NOT_AVAILABLE, c);
	}

	public void setStroke(Stroke s) {
		stroke = s;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setRenderingHint(RenderingHints.Key key, Object value) {
		hints.put(key, value);
	}

	public Object getRenderingHint(RenderingHints.Key key) {
		return hints.get(key);
	}

	public void setRenderingHints(Map h) {
		// Replaces all earlier hints instead of merging with them.
		hints = new RenderingHints(null);
		hints.putAll(h);
	}

	public void addRenderingHints(Map h) {
		hints.putAll(h);
	}

	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	public void setBackground(Color c) {
		background = c;
	}

	public Color getBackground() {
		return background;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font f) {
		if (f != null) font = f;
	}

	public FontMetrics getFontMetrics(Font f) {
		// Metrics come from the default toolkit, so the transform has no effect on them.
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	public FontRenderContext getFontRenderContext() {
		// Glyph outlines follow the current transform and the antialiasing and fractional-metrics
		// hints.
		return new FontRenderContext(transform, RenderingHints.VALUE_TEXT_ANTIALIAS_ON.equals(hints.get(RenderingHints.KEY_TEXT_ANTIALIASING)),
				RenderingHints.VALUE_FRACTIONALMETRICS_ON.equals(hints.get(RenderingHints.KEY_FRACTIONALMETRICS)));
	}

	public void translate(int x, int y) {
		// The clip is kept in device space, so changes to the transform leave it where it is.
		transform.translate(x, y);
	}

	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

	public void rotate(double theta) {
		transform.rotate(theta);
	}

	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	public void setTransform(AffineTransform tx) {
		// Copied, so later changes to tx don't affect this graphics.
		transform = new AffineTransform(tx);
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	// PRAGMA MARK: clip, kept in device space

	public Shape getClip() {
		// The clip is given back in the current user space. With a transform that can't be
		// inverted, null is returned, as if nothing were clipped.
		if (clip == null) return null;
		try {
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	public void setClip(Shape s) {
		// Converted with the transform in force now; later transforms don't move it.
		clip = s == null ? null : transform.createTransformedShape(s);
	}

	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	public void clip(Shape s) {
		Shape t = transform.createTransformedShape(s);
		// Each call can only narrow the clip, by intersecting with it.
		if (clip == null) {
			clip = t;
		} else {
			Area a = new Area(clip);
			a.intersect(new Area(t));
			clip = a;
		}
	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	public Rectangle getClipBounds() {
		// The bounds are in user space, because getClip returns the clip in user space.
		Shape c = getClip();
		return c == null ? null : c.getBounds();
	}
}
