package com.t4l.awt.action;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Undoable change of the fill of Fillable nodes: a new paint, one color or opacity of it, the
 * number of colors, the kind of paint, cyclic or circular gradients, or (for HasOptionalFill)
 * whether the fill shows. The static methods make the changed paints.
 *
 * Kinds of paint (setPaintType): 0 a plain color, 1 a circular gradient, 6 a horizontal and 7 a
 * vertical gradient. Gradients are GradientPaintExt and CircularGradientPaintExt, with equal
 * intervals between their colors.
 */
public class SetFillAction extends Action {
	public static final int TYPE_CIRCULAR = 0, TYPE_CYCLIC = 1, TYPE_PAINT_TYPE = 2, TYPE_ACTIVE = 4, TYPE_NUMBER_OF_COLORS = 5;
	static final int TYPE_PAINT = 10, TYPE_COLOR = 11, TYPE_OPACITY = 12;
	public static final int PAINT_COLOR = 0, PAINT_CIRCULAR = 1, PAINT_HORIZONTAL = 6, PAINT_VERTICAL = 7;

	int type;
	Paint paint;
	Color color;
	int index;
	int intValue;
	float floatValue;
	boolean booleanValue;
	/** Whether the fill is also switched on (or, for a new paint, set to booleanValue). */
	boolean setActive;
	Object eventKey;
	/** Per-node paint and active state from before the first run, keyed by node ID. */
	Hashtable originals;

	/** Sets the paint, and whether the fill shows. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, Paint paint, boolean active, Object eventKey) throws LockedException {
		this(docEditor, nodes, TYPE_PAINT, eventKey);
		this.paint = paint;
		this.booleanValue = active;
		this.setActive = true;
	}

	/** Sets the paint. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, Paint paint, Object eventKey) throws LockedException {
		this(docEditor, nodes, TYPE_PAINT, eventKey);
		this.paint = paint;
	}

	/** TYPE_PAINT_TYPE with a kind of paint, or TYPE_NUMBER_OF_COLORS with a count. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int type, int value, Object eventKey) throws LockedException {
		this(docEditor, nodes, type, eventKey);
		if (type != TYPE_PAINT_TYPE && type != TYPE_NUMBER_OF_COLORS) throw new IllegalArgumentException("Unexpected type " + type);
		this.intValue = value;
	}

	/** TYPE_CIRCULAR, TYPE_CYCLIC or TYPE_ACTIVE, switched on or off. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int type, boolean b) throws LockedException {
		this(docEditor, nodes, type, null);
		if (type != TYPE_CIRCULAR && type != TYPE_CYCLIC && type != TYPE_ACTIVE) throw new IllegalArgumentException("Unexpected type " + type);
		this.booleanValue = b;
	}

	/** Sets color number index; with activate the fill is switched on too. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int index, Color c, boolean activate, Object eventKey) throws LockedException {
		this(docEditor, nodes, TYPE_COLOR, eventKey);
		this.index = index;
		this.color = c;
		this.booleanValue = true;
		this.setActive = activate;
	}

	/** Sets the opacity (0 to 1) of color number index. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int index, float opacity, Object eventKey) throws LockedException {
		this(docEditor, nodes, TYPE_OPACITY, eventKey);
		this.index = index;
		this.floatValue = opacity;
	}

	private SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int type, Object eventKey) throws LockedException {
		super(docEditor, nodes);
		this.type = type;
		this.eventKey = eventKey;
	}

	/** Changes of one kind with the same (non-null) event key merge into one undo step. */
	public boolean concatenateAfter(Action other) {
		SetFillAction a = (SetFillAction) other;
		if (eventKey == null || a.eventKey == null || !eventKey.equals(a.eventKey)) return false;
		if (type != a.type || index != a.index) return false;
		this.originals = a.originals;
		return true;
	}

	public void doWork() {
		DocumentNode[] obj = getChangedObjects();
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				if (!(obj[i] instanceof Fillable)) continue;
				Paint p = ((Fillable) obj[i]).getFill();
				Boolean active = obj[i] instanceof HasOptionalFill ? Boolean.valueOf(((HasOptionalFill) obj[i]).isFillActive()) : null;
				originals.put(new Long(obj[i].getID()), new Object[] { p, active });
			}
		}
		for (int i = 0; i < obj.length; i++) {
			if (!(obj[i] instanceof Fillable)) continue;
			Fillable f = (Fillable) obj[i];
			Paint p = f.getFill();
			HasBounds member = obj[i] instanceof HasBounds ? (HasBounds) obj[i] : null;
			switch (type) {
			case TYPE_PAINT:
				f.setFill(paint);
				break;
			case TYPE_COLOR:
				f.setFill(setColor(color, index, p));
				break;
			case TYPE_OPACITY:
				f.setFill(setOpacity(floatValue, index, p));
				break;
			case TYPE_NUMBER_OF_COLORS:
				f.setFill(setNumberOfColors(p, intValue, member == null ? null : member.getBounds()));
				break;
			case TYPE_PAINT_TYPE:
				f.setFill(setPaintType(p, intValue, member, null));
				break;
			case TYPE_CYCLIC:
				f.setFill(setCyclic(booleanValue, p));
				break;
			case TYPE_CIRCULAR:
				f.setFill(setPaintType(p, booleanValue ? PAINT_CIRCULAR : PAINT_HORIZONTAL, member, null));
				break;
			}
			if (obj[i] instanceof HasOptionalFill && (type == TYPE_ACTIVE || setActive)) {
				((HasOptionalFill) obj[i]).setFillActive(booleanValue);
			}
		}
	}

	public void undoWork() {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			Object[] original = (Object[]) originals.get(new Long(obj[i].getID()));
			if (original == null) continue;
			((Fillable) obj[i]).setFill((Paint) original[0]);
			if (original[1] != null) ((HasOptionalFill) obj[i]).setFillActive(((Boolean) original[1]).booleanValue());
		}
	}

	// Paints =========================================================================

	/** The colors of a color or gradient paint; any other paint gives gray. */
	static Color[] getColors(Paint p) {
		if (p instanceof Color) return new Color[] { (Color) p };
		if (p instanceof GradientPaintExt) return ((GradientPaintExt) p).getColors();
		if (p instanceof CircularGradientPaintExt) return ((CircularGradientPaintExt) p).getColors();
		if (p instanceof RadialGradientPaintExt) return ((RadialGradientPaintExt) p).getColors();
		if (p instanceof AngularGradientPaint) return ((AngularGradientPaint) p).getColors();
		return new Color[] { Color.gray };
	}

	static float[] equalIntervals(int colors) {
		float[] f = new float[colors - 1];
		for (int i = 0; i < f.length; i++) {
			f[i] = 1;
		}
		return f;
	}

	/** The same kind of paint as p with the new colors (a color when only one is left). */
	static Paint withColors(Paint p, Color[] c) {
		if (c.length == 1 || !(p instanceof GradientPaintExt || p instanceof CircularGradientPaintExt)) return c[0];
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			float[] intervals = c.length == g.getColors().length ? g.getIntervals() : equalIntervals(c.length);
			return new GradientPaintExt(g.getStart(), g.getEnd(), intervals, c, g.isCyclic(), g.getTransform());
		}
		CircularGradientPaintExt g = (CircularGradientPaintExt) p;
		float[] intervals = c.length == g.getColors().length ? g.getIntervals() : equalIntervals(c.length);
		return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), c, intervals, g.getTransform());
	}

	/** A negative index counts from the end (-1 is the last color); out of range it is held to the ends. */
	static int index(int i, int length) {
		if (i < 0) i = length + i;
		return Math.max(0, Math.min(length - 1, i));
	}

	/** p with color number i replaced by c; a plain color becomes c. */
	public static Paint setColor(Color c, int i, Paint p) {
		if (!(p instanceof GradientPaintExt || p instanceof CircularGradientPaintExt)) return c;
		Color[] colors = getColors(p);
		colors[index(i, colors.length)] = c;
		return withColors(p, colors);
	}

	/** p with the opacity (0 to 1) of color number i changed. */
	public static Paint setOpacity(float opacity, int i, Paint p) {
		Color[] colors = getColors(p);
		int k = index(i, colors.length);
		Color c = colors[k];
		colors[k] = new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, Math.round(opacity * 255))));
		if (p instanceof Color) return colors[0];
		if (!(p instanceof GradientPaintExt || p instanceof CircularGradientPaintExt)) return p;
		return withColors(p, colors);
	}

	/** A linear gradient that repeats (mirrored) beyond its ends, or not. Other paints are kept. */
	public static Paint setCyclic(boolean cyclic, Paint p) {
		if (!(p instanceof GradientPaintExt)) return p;
		GradientPaintExt g = (GradientPaintExt) p;
		if (g.isCyclic() == cyclic) return p;
		return new GradientPaintExt(g.getStart(), g.getEnd(), g.getIntervals(), g.getColors(), cyclic, g.getTransform());
	}

	/**
	 * p with that many colors, taken evenly along its old colors. A color that gets more colors
	 * becomes a horizontal gradient across the bounds, from the color to white.
	 */
	public static Paint setNumberOfColors(Paint p, int n, Rectangle2D bounds) {
		Color[] old = getColors(p);
		if (n <= 1) return old[0];
		if (old.length == 1) old = new Color[] { old[0], Color.white };
		Color[] c = new Color[n];
		for (int k = 0; k < n; k++) {
			double f = (double) k * (old.length - 1) / (n - 1);
			int a = Math.min(old.length - 2, (int) f);
			c[k] = blend(old[a], old[a + 1], f - a);
		}
		if (!(p instanceof GradientPaintExt || p instanceof CircularGradientPaintExt)) return setPaintToLinearGradient(c, bounds(null, bounds), false);
		return withColors(p, c);
	}

	static Color blend(Color a, Color b, double f) {
		return new Color((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * f), (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f),
				(int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * f), (int) Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * f));
	}

	/** The bounds given, else the member's, else 0,0 to 100,100. */
	static Rectangle2D bounds(HasBounds member, Rectangle2D bounds) {
		if (bounds != null) return bounds;
		if (member != null && member.getBounds() != null) return member.getBounds();
		return new Rectangle2D.Double(0, 0, 100, 100);
	}

	static Paint setPaintToLinearGradient(Color[] colors, Rectangle2D r, boolean vertical) {
		Point2D start = vertical ? new Point2D.Double(r.getCenterX(), r.getMinY()) : new Point2D.Double(r.getMinX(), r.getCenterY());
		Point2D end = vertical ? new Point2D.Double(r.getCenterX(), r.getMaxY()) : new Point2D.Double(r.getMaxX(), r.getCenterY());
		return new GradientPaintExt(start, end, equalIntervals(colors.length), colors, false);
	}

	/** A gradient of p's colors (two of the one color of a plain color) across the bounds. */
	static Color[] gradientColors(Paint p) {
		Color[] c = getColors(p);
		return c.length > 1 ? c : new Color[] { c[0], c[0] };
	}

	/**
	 * A linear gradient of p's colors: from start to end when they are given, else left to right
	 * across the bounds (or the member's).
	 */
	public static Paint setPaintToLinearGradient(Paint p, HasBounds member, Rectangle2D bounds, Point2D[] ends) {
		Color[] c = gradientColors(p);
		if (ends != null) return new GradientPaintExt(ends[0], ends[1], equalIntervals(c.length), c, false);
		return setPaintToLinearGradient(c, bounds(member, bounds), false);
	}

	/** A circular gradient of p's colors from the center of the bounds out to their corners. */
	public static Paint setPaintToCircularGradient(Paint p, HasBounds member, Rectangle2D bounds) {
		Rectangle2D r = bounds(member, bounds);
		Color[] c = gradientColors(p);
		return new CircularGradientPaintExt(new Point2D.Double(r.getCenterX(), r.getCenterY()), new Point2D.Double(r.getMaxX(), r.getMaxY()), c,
				equalIntervals(c.length));
	}

	/** p turned into a paint of the given kind, keeping its colors. */
	public static Paint setPaintType(Paint p, int type, HasBounds member, Rectangle2D bounds) {
		switch (type) {
		case PAINT_COLOR:
			return getColors(p)[0];
		case PAINT_CIRCULAR:
			return setPaintToCircularGradient(p, member, bounds);
		case PAINT_HORIZONTAL:
			return setPaintToLinearGradient(gradientColors(p), bounds(member, bounds), false);
		case PAINT_VERTICAL:
			return setPaintToLinearGradient(gradientColors(p), bounds(member, bounds), true);
		default:
			throw new IllegalArgumentException("Unknown kind of paint: " + type);
		}
	}

	/**
	 * A texture of the image file (chosen by the user in a dialog over the frame when file is
	 * null). With stretch the image covers the rectangle; otherwise it tiles from the rectangle's
	 * corner (or where the old texture started) at its own size, made smaller when it is larger
	 * than maxWidth by maxHeight (-1 for no limit). Throws UserCancelledException when the
	 * dialog is cancelled.
	 */
	public static Paint getTexturePaint(File file, Paint oldPaint, Rectangle2D rectangle, Frame frame, boolean stretch, int maxWidth, int maxHeight) {
		if (file == null) {
			FileDialog fd = new FileDialog(frame, null, FileDialog.LOAD);
			fd.setVisible(true);
			if (fd.getFile() == null) throw new UserCancelledException();
			file = new File(fd.getDirectory(), fd.getFile());
		}
		BufferedImage bi;
		try {
			bi = ImageIO.read(file);
		} catch (java.io.IOException e) {
			throw new RuntimeException("The image \"" + file + "\" could not be read.", e);
		}
		if (bi == null) throw new IllegalArgumentException("The file \"" + file + "\" is not an image.");
		Rectangle2D anchor;
		if (stretch && rectangle != null) {
			anchor = (Rectangle2D) rectangle.clone();
		} else {
			double w = bi.getWidth(), h = bi.getHeight();
			double scale = 1;
			if (maxWidth > 0) scale = Math.min(scale, maxWidth / w);
			if (maxHeight > 0) scale = Math.min(scale, maxHeight / h);
			double x = 0, y = 0;
			if (oldPaint instanceof IsTexturePaint) {
				x = ((IsTexturePaint) oldPaint).getAnchorRect().getX();
				y = ((IsTexturePaint) oldPaint).getAnchorRect().getY();
			} else if (rectangle != null) {
				x = rectangle.getX();
				y = rectangle.getY();
			}
			anchor = new Rectangle2D.Double(x, y, w * scale, h * scale);
		}
		return new CachingTexturePaint(file, anchor);
	}
}
