/*
 * Strokes the path with the inner stroke and joins triangular arrow heads onto that outline as
 * areas. createStrokedShape flattens the path to find its first two and last two distinct points,
 * which give the direction at each end. createHead builds each triangle from a direction pair and
 * a size. getLineWidth reads the width through the inner stroke to set that size.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Draws a path with its inner stroke and puts arrow heads on its start, its end or both. A head is
 * 3 line widths long and wide, times the scale.
 */
public class ArrowStroke implements HasInnerStroke {
	/**
	 * These are bit flags: ARROW_BOTH is ARROW_START | ARROW_END, and createStrokedShape tests
	 * each bit with &.
	 */
	public static final int ARROW_START = 1, ARROW_END = 2, ARROW_BOTH = 3;

	int type;
	/**
	 * Multiplies the head size; 1 in the shorter constructors.
	 */
	float scale;
	Stroke innerStroke;

	public ArrowStroke(int type, float scale, Stroke innerStroke) {
		this.type = type;
		this.scale = scale;
		this.innerStroke = innerStroke;
	}

	public ArrowStroke(int type, Stroke innerStroke) {
		this(type, 1, innerStroke);
	}

	public ArrowStroke(float width, int type) {
		this(type, 1, new BasicStroke(width));
	}

	public int getType() {
		return type;
	}

	public Stroke getInnerStroke() {
		return innerStroke;
	}

	public void setInnerStroke(Stroke s) {
		innerStroke = s;
	}

	/**
	 * The copy refers to the same inner stroke object as this one.
	 */
	public HasInnerStroke cloneStroke() {
		return new ArrowStroke(type, scale, innerStroke);
	}

	/**
	 * An inner stroke that also has an inner stroke is asked in turn, so nested strokes report the
	 * innermost known width; any other stroke counts as 1.
	 */
	public float getLineWidth() {
		if (innerStroke instanceof BasicStroke)
			return ((BasicStroke) innerStroke).getLineWidth();
		if (innerStroke instanceof StyledStroke)
			return ((StyledStroke) innerStroke).getLineWidth();
		if (innerStroke instanceof HasInnerStroke)
			return ((HasInnerStroke) innerStroke).getLineWidth();
		return 1;
	}

	public Shape createStrokedShape(Shape s) {
		// The inner outline is built first, so the heads are unioned onto it rather than drawn
		// apart.
		Area area = new Area(innerStroke.createStrokedShape(s));
		// first point, the point after it, the point before the last and the last point
		float[] c = new float[6];
		float[] first = null, second = null, prev = null, last = null;
		float mx = 0, my = 0;
		// A flattening iterator (flatness 0.25) turns curves into line segments, so each segment's
		// end point is in c[0], c[1].
		for (PathIterator i = s.getPathIterator(null, 0.25); !i.isDone(); i.next()) {
			int k = i.currentSegment(c);
			float[] p;
			// SEG_CLOSE carries no coordinates, so its point is the last moveto point, kept in mx,
			// my.
			if (k == PathIterator.SEG_CLOSE) {
				p = new float[] { mx, my };
			} else {
				p = new float[] { c[0], c[1] };
				if (k == PathIterator.SEG_MOVETO) {
					mx = c[0];
					my = c[1];
				}
			}
			// Repeated points are skipped so first and second, and prev and last, always differ;
			// otherwise atan2 in createHead would get a zero-length direction.
			if (last != null && last[0] == p[0] && last[1] == p[1]) continue;
			if (first == null) first = p;
			else if (second == null) second = p;
			prev = last;
			last = p;
		}
		// With fewer than two distinct points there is no direction, so only the inner outline is
		// returned.
		if (second == null) return area;
		// Example: scale 1 and width 2 give 6; width 0.5 is raised to 1 and gives 3.
		float size = 3 * scale * Math.max(1, getLineWidth());
		// The start head is built from second to first, so it points backward out of the path's
		// start.
		if ((type & ARROW_START) != 0) area.add(new Area(createHead(second, first, size)));
		if ((type & ARROW_END) != 0) area.add(new Area(createHead(prev, last, size)));
		return area;
	}

	/** A triangle with its tip on the point "to", pointing away from "from". */
	static Shape createHead(float[] from, float[] to, float size) {
		// Example: from (0,0) to (10,0), size 6: the angle is 0, the base center is (4,0), and the
		// corners are (4,3) and (4,-3).
		double a = Math.atan2(to[1] - from[1], to[0] - from[0]);
		double cos = Math.cos(a), sin = Math.sin(a);
		double bx = to[0] - cos * size, by = to[1] - sin * size;
		GeneralPath head = new GeneralPath();
		head.moveTo(to[0], to[1]);
		head.lineTo((float) (bx - sin * size / 2), (float) (by + cos * size / 2));
		head.lineTo((float) (bx + sin * size / 2), (float) (by - cos * size / 2));
		head.closePath();
		return head;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ArrowStroke)) return false;
		ArrowStroke a = (ArrowStroke) obj;
		return a.type == type && a.scale == scale && a.innerStroke.equals(innerStroke);
	}

	public int hashCode() {
		// Uses only fields that equals also compares, so equal strokes hash alike.
		return type + innerStroke.hashCode();
	}
}
