/*
 * Keeps a drawn member as parallel arrays of paths: x and y coordinates, a joint with two handles
 * for each point, and a closed flag for each path. readPaths turns any Java Shape into these
 * arrays, raising quadratic segments to cubic ones. storePaths turns the arrays back into one
 * even-odd GeneralPath saved under SHAPE_KEY. The arrays are transient, so they are rebuilt from
 * that saved value after loading, assigning or deserialising. Edits change the arrays, store them
 * again and clear cached renderings, and painting, outlines and bounds come from the arrays
 * through VisualShapePathIterator.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.IsLine;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Vectorizer;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A member drawn from one or more paths of points. Each point has a joint holding the handles of
 * the curves that meet there; a path may be closed. The paths are kept in untransformed space and
 * saved as one shape under SHAPE_KEY.
 */
public class VisualShape extends VisualMember implements HasOptionalFill, HasStroke, CanTransform, IsLine, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SHAPE_KEY = "shape";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill on";
	public static final String STROKE_KEY = "stroke";
	/**
	 * One shared stroke, returned when none is stored.
	 */
	static final Stroke DEFAULT_STROKE = new java.awt.BasicStroke(1);
	public static final String STROKE_PAINT_KEY = "stroke paint";
	public static final String STROKE_ACTIVE_KEY = "stroke on";
	public static final String VECTORIZER_KEY = "vectorizer";
	/** Boolean.FALSE while the shape is still being drawn. */
	public static final String FINISHED_KEY = "finished";

	/** Joint types: a corner, and a smooth point whose handles are in line. */
	static final int CORNER = 0;
	static final int SMOOTH = 1;

	/**
	 * Arrays indexed by path, then point. readPaths builds all four with the same path count and
	 * gives the three point arrays the same length within each path; edits keep those lengths.
	 */
	transient float[][] xpoints = new float[0][];
	transient float[][] ypoints = new float[0][];
	transient Joint[][] joints = new Joint[0][];
	transient boolean[] closed = new boolean[0];

	/**
	 * New shapes start with a visible one-unit black stroke and no fill.
	 */
	public VisualShape() {
		setStroke(new BasicStroke(1));
		setStrokePaint(Color.black);
		setStrokeActive(true);
	}

	public VisualShape(Shape s) {
		this();
		setShape(s, true);
	}

	public VisualShape(VisualShape s) {
		assign(s);
	}

	public VisualShape(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		// The keys are loaded first, so readPaths can rebuild the arrays from the saved SHAPE_KEY
		// value. With none saved, the shape has no paths.
		loadKeys(docReader, resources);
		readPaths();
	}

	public VisualShape(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		loadKeys(tag, resources);
		readPaths();
	}

	/** Reads a "box" member of older files as a rectangle. */
	public static VisualShape convertVisualBox(StaxDocumentReader docReader, Hashtable resources, Cancellable cancellable) {
		VisualShape s = new VisualShape(docReader, resources, cancellable);
		s.boxToShape();
		return s;
	}

	public static VisualShape convertVisualBox(XMLTag tag, Hashtable resources, Cancellable cancellable) {
		VisualShape s = new VisualShape(tag, resources, cancellable);
		s.boxToShape();
		return s;
	}

	private void boxToShape() {
		// Old box members saved a bounds shape instead of a path; that shape becomes the path and
		// the bounds value is removed. A member that already has a shape is left as it is.
		Object bounds = getValue("bounds");
		if (getValue(SHAPE_KEY) == null && bounds instanceof Shape) {
			boolean locked = isLocked();
			// The lock is lifted because setShape does nothing on a locked member.
			setLocked(false);
			setShape((Shape) bounds, true);
			setValue("bounds", null);
			setLocked(locked);
		}
	}

	private void readPaths() {
		Shape s = (Shape) getValue(SHAPE_KEY);
		readPaths(s == null ? new GeneralPath() : s);
	}

	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);
		// The arrays are transient, so they are rebuilt from the deserialised shape value.
		readPaths();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}

	public String getXMLObjectType() {
		return "shape";
	}

	public DocumentNode cloneNode() {
		return new VisualShape(this);
	}

	public void assign(Object obj) {
		assignMember((VisualMember) obj, true);
		// Paths are rebuilt from the copied values only when the source is a shape.
		if (obj instanceof VisualShape) {
			readPaths();
		}
	}

	// PRAGMA MARK: paths

	/**
	 * Replaces the paths with those of the shape. Lines become corners, curves set the handles of
	 * the joints at both ends.
	 * @param notify whether the shape's thumbnails and cached renderings are dropped.
	 */
	public void setShape(Shape s, boolean notify) {
		if (isLocked()) return;
		// The arrays are replaced first and then saved back, so SHAPE_KEY holds the paths as the
		// arrays describe them rather than the shape passed in.
		readPaths(s);
		storePaths();
		if (notify) {
			clearCachedInfo();
		}
	}

	private void readPaths(Shape s) {
		Vector xs = new Vector(), ys = new Vector(), js = new Vector(), cl = new Vector();
		Vector x = null, y = null, j = null;
		PathIterator i = s.getPathIterator(null);
		float[] c = new float[6];
		float lastX = 0, lastY = 0;
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			// A new path starts at each move, or at any other segment when no path is open, as
			// after a close. In that second case it begins at the last point, which after a close
			// is the closed path's first point.
			if (k == PathIterator.SEG_MOVETO || x == null) {
				// An open path ended by a move is kept even if it holds a single point.
				if (x != null && x.size() > 0) {
					xs.add(x); ys.add(y); js.add(j); cl.add(Boolean.FALSE);
				}
				x = new Vector(); y = new Vector(); j = new Vector();
				if (k != PathIterator.SEG_MOVETO) {
					x.add(new Float(lastX)); y.add(new Float(lastY)); j.add(new Joint(0, 0, 0, 0, CORNER));
				}
			}
			if (k == PathIterator.SEG_MOVETO) {
				x.add(new Float(c[0])); y.add(new Float(c[1])); j.add(new Joint(0, 0, 0, 0, CORNER));
				lastX = c[0]; lastY = c[1];
			} else if (k == PathIterator.SEG_LINETO) {
				x.add(new Float(c[0])); y.add(new Float(c[1])); j.add(new Joint(0, 0, 0, 0, CORNER));
				lastX = c[0]; lastY = c[1];
			} else if (k == PathIterator.SEG_QUADTO || k == PathIterator.SEG_CUBICTO) {
				float cx1, cy1, cx2, cy2, ex, ey;
				if (k == PathIterator.SEG_QUADTO) {
					// A quadratic curve is raised to a cubic one: each control lies two thirds of
					// the way from an end toward the quadratic control. Example: from (0,0)
					// through (3,3) to (6,0) gives controls (2,2) and (4,2).
					cx1 = lastX + 2f / 3f * (c[0] - lastX); cy1 = lastY + 2f / 3f * (c[1] - lastY);
					cx2 = c[2] + 2f / 3f * (c[0] - c[2]); cy2 = c[3] + 2f / 3f * (c[1] - c[3]);
					ex = c[2]; ey = c[3];
				} else {
					cx1 = c[0]; cy1 = c[1]; cx2 = c[2]; cy2 = c[3]; ex = c[4]; ey = c[5];
				}
				Joint prev = (Joint) j.get(j.size() - 1);
				// Handles are stored as three times the offset between an end point and its
				// control, which is the curve's tangent there. The earlier point gets the outgoing
				// handle, the new point the incoming one, and both become smooth. In the example
				// above the start gets (6,6) and the end gets (6,-6).
				j.set(j.size() - 1, new Joint(prev.dx1, prev.dy1, 3 * (cx1 - lastX), 3 * (cy1 - lastY), SMOOTH));
				x.add(new Float(ex)); y.add(new Float(ey));
				j.add(new Joint(3 * (ex - cx2), 3 * (ey - cy2), 0, 0, SMOOTH));
				lastX = ex; lastY = ey;
			} else if (k == PathIterator.SEG_CLOSE) {
				if (x.size() > 1) {
					int last = x.size() - 1;
					// A closing segment that ends on the first point folds into it.
					if (((Float) x.get(last)).floatValue() == ((Float) x.get(0)).floatValue()
							&& ((Float) y.get(last)).floatValue() == ((Float) y.get(0)).floatValue()) {
						// The removed end point's incoming handle moves to the first joint, which
						// keeps its own outgoing handle and type, so the closing curve keeps its
						// shape.
						Joint first = (Joint) j.get(0), end = (Joint) j.get(last);
						j.set(0, new Joint(end.dx1, end.dy1, first.dx2, first.dy2, first.getType()));
						x.remove(last); y.remove(last); j.remove(last);
					}
				}
				// A close ends the current path as closed, even one with a single point.
				xs.add(x); ys.add(y); js.add(j); cl.add(Boolean.TRUE);
				lastX = ((Float) x.get(0)).floatValue(); lastY = ((Float) y.get(0)).floatValue();
				x = null;
			}
			i.next();
		}
		// A path still open when the iteration ends is kept as an open path.
		if (x != null && x.size() > 0) {
			xs.add(x); ys.add(y); js.add(j); cl.add(Boolean.FALSE);
		}
		int n = xs.size();
		float[][] nx = new float[n][], ny = new float[n][];
		Joint[][] nj = new Joint[n][];
		boolean[] nc = new boolean[n];
		for (int a = 0; a < n; a++) {
			Vector vx = (Vector) xs.get(a), vy = (Vector) ys.get(a);
			nx[a] = new float[vx.size()];
			ny[a] = new float[vx.size()];
			for (int b = 0; b < vx.size(); b++) {
				nx[a][b] = ((Float) vx.get(b)).floatValue();
				ny[a][b] = ((Float) vy.get(b)).floatValue();
			}
			nj[a] = (Joint[]) ((Vector) js.get(a)).toArray(new Joint[vx.size()]);
			nc[a] = ((Boolean) cl.get(a)).booleanValue();
		}
		// The four fields are replaced only at the end, so they never mix old and new paths of
		// differing lengths.
		xpoints = nx;
		ypoints = ny;
		joints = nj;
		closed = nc;
	}

	private void storePaths() {
		// The saved shape uses the even-odd rule, as do the outlines built in
		// getUntransformedOutline.
		GeneralPath p = new GeneralPath(PathIterator.WIND_EVEN_ODD);
		p.append(new VisualShapePathIterator(this), false);
		setValue(SHAPE_KEY, p);
	}

	/** Drops the renderings and thumbnails made from the old paths. */
	public void clearCachedInfo() {
		// The canvas's thumbnails are cleared only when the shape sits on one.
		setDirty(true);
		VisualCanvas vc = getCanvas();
		if (vc != null) vc.clearThumbnails();
	}

	public int getPathCount() {
		return xpoints.length;
	}

	public int getPointCount(int path) {
		return xpoints[path].length;
	}

	public Point2D getPoint(int path, int index, Point2D dest) {
		if (dest == null) dest = new Point2D.Float();
		dest.setLocation(xpoints[path][index], ypoints[path][index]);
		return dest;
	}

	/** Moves one point; the handles of its joint move with it. */
	public void setPoint(int path, int index, float x, float y) {
		if (isLocked()) return;
		// The indexes are not checked here, so a bad path or point index throws
		// ArrayIndexOutOfBoundsException.
		xpoints[path][index] = x;
		ypoints[path][index] = y;
		storePaths();
		clearCachedInfo();
	}

	public Joint getJoint(int index, int path) {
		return joints[path][index];
	}

	public void setJoint(int index, int path, Joint j) {
		if (isLocked()) return;
		// A copy of the joint is stored, so later changes to the caller's joint have no effect.
		joints[path][index] = (Joint) j.clone();
		storePaths();
		clearCachedInfo();
	}

	public boolean isPathClosed(int path) {
		return closed[path];
	}

	public void setPathClosed(int path, boolean b) {
		// Nothing is stored or cleared when the flag already has the value asked for.
		if (isLocked() || closed[path] == b) return;
		closed[path] = b;
		storePaths();
		clearCachedInfo();
	}

	/** True for one open path of two points without handles. */
	public boolean isLine() {
		// Only the start's outgoing handle and the end's incoming handle matter; the other two
		// take no part in the single segment.
		if (getPathCount() != 1 || getPointCount(0) != 2 || isPathClosed(0)) return false;
		Joint a = joints[0][0], b = joints[0][1];
		return a.dx2 == 0 && a.dy2 == 0 && b.dx1 == 0 && b.dy1 == 0;
	}

	public boolean isFinished() {
		// Finished unless FALSE is stored. setFinished removes the value rather than storing TRUE.
		return getBooleanValue(FINISHED_KEY, true, false);
	}

	public void setFinished(boolean b) {
		setValue(FINISHED_KEY, b ? null : Boolean.FALSE);
	}

	public Vectorizer getVectorizer() {
		return (Vectorizer) getValue(VECTORIZER_KEY);
	}

	public void setVectorizer(Vectorizer v) {
		setValue(VECTORIZER_KEY, v);
	}

	/** Moves the points of the paths by the transform. */
	public void transform(AffineTransform t) {
		if (isLocked()) return;
		// The transform is applied to the points themselves, so the stored transform is left
		// untouched. A locked shape ignores the call.
		setShape(t.createTransformedShape(getUntransformedOutline(false, null)), true);
	}

	public void setTransform(AffineTransform t) {
		setValue(TRANSFORM_KEY, t);
		setDirty(true);
	}

	/** The transform applied to the paths when the shape is drawn. */
	public AffineTransform getAppliedTransform() {
		return getTransform();
	}

	// PRAGMA MARK: fill and stroke

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
		setDirty(true);
	}

	public boolean isFillActive() {
		// The fill is active only when the flag is on and a paint is set.
		return getBooleanValue(FILL_ACTIVE_KEY, false, false) && getFill() != null;
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	/** The stroke set, or a plain one pixel wide when none is. */
	public Stroke getStroke() {
		Stroke s = (Stroke) getValue(STROKE_KEY);
		return s != null ? s : DEFAULT_STROKE;
	}

	public void setStroke(Stroke s) {
		setValue(STROKE_KEY, s);
		setDirty(true);
	}

	public Paint getStrokePaint() {
		return (Paint) getValue(STROKE_PAINT_KEY);
	}

	public void setStrokePaint(Paint p) {
		setValue(STROKE_PAINT_KEY, p);
		setDirty(true);
	}

	public boolean isStrokeActive() {
		// The stroke is active only with the flag on and a paint set; getStroke never returns
		// null, since it falls back to the shared stroke.
		return getBooleanValue(STROKE_ACTIVE_KEY, false, false) && getStroke() != null && getStrokePaint() != null;
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	/** The outline of the stroke around the paths, untransformed. */
	public Shape getStrokedShape() {
		Stroke s = getStroke();
		GeneralPath p = getUntransformedOutline(false, null);
		return s == null ? p : s.createStrokedShape(p);
	}

	// PRAGMA MARK: geometry

	public Shape getUntransformedOutline(boolean includeStroke) {
		return getUntransformedOutline(includeStroke, null);
	}

	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) {
			dest = new GeneralPath(PathIterator.WIND_EVEN_ODD);
		} else {
			dest.reset();
			dest.setWindingRule(PathIterator.WIND_EVEN_ODD);
		}
		dest.append(new VisualShapePathIterator(this), false);
		if (includeStroke && isStrokeActive()) {
			// The stroke's outline is built from a copy of the path, since dest is the path being
			// added to.
			dest.append(getStroke().createStrokedShape(new GeneralPath(dest)), false);
		}
		return dest;
	}

	public void setUntransformedBounds(Rectangle2D bounds) {
		if (isLocked()) return;
		Rectangle2D old = MiscAWT.getBounds(getUntransformedOutline(false, null), null, null);
		// Each axis is scaled about the old top left and moved to the new one, and the handles
		// scale by the same factors. Example: old bounds (0,0,10,20) and new (5,5,20,10) give
		// factors 2 and 0.5, so point (10,20) goes to (25,15). An axis of zero size keeps factor 1
		// and is only moved.
		double sx = old.getWidth() == 0 ? 1 : bounds.getWidth() / old.getWidth();
		double sy = old.getHeight() == 0 ? 1 : bounds.getHeight() / old.getHeight();
		for (int a = 0; a < xpoints.length; a++) {
			for (int b = 0; b < xpoints[a].length; b++) {
				xpoints[a][b] = (float) (bounds.getX() + (xpoints[a][b] - old.getX()) * sx);
				ypoints[a][b] = (float) (bounds.getY() + (ypoints[a][b] - old.getY()) * sy);
				Joint j = joints[a][b];
				joints[a][b] = new Joint((float) (j.dx1 * sx), (float) (j.dy1 * sy), (float) (j.dx2 * sx), (float) (j.dy2 * sy), j.getType());
			}
		}
		storePaths();
		clearCachedInfo();
	}

	public void translateMember(double dx, double dy) {
		if (isLocked()) return;
		for (int a = 0; a < xpoints.length; a++) {
			for (int b = 0; b < xpoints[a].length; b++) {
				// Handles are offsets from their points, so only the points move.
				xpoints[a][b] += dx;
				ypoints[a][b] += dy;
			}
		}
		storePaths();
		clearCachedInfo();
	}

	public void paintMember(float tick, Graphics2D g) {
		// The fill is painted before the stroke, so the stroke lies on top.
		GeneralPath p = getUntransformedOutline(false, null);
		if (isFillActive()) {
			g.setPaint(getFill());
			g.fill(p);
		}
		if (isStrokeActive()) {
			g.setPaint(getStrokePaint());
			g.setStroke(getStroke());
			g.draw(p);
		}
	}
}
