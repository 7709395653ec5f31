package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * The stroke of a flat pen nib of the given width held at a fixed angle (in radians): lines
 * along the nib are thin, lines across it are wide.
 */
public class CalligraphyStroke extends StyledStroke {
	private static final long serialVersionUID = 1L;

	public float angle;

	public CalligraphyStroke(float width, float angle) {
		super(width);
		this.angle = angle;
	}

	public Shape createStrokedShape(Shape s) {
		float dx = (float) (Math.cos(angle) * width / 2);
		float dy = (float) (Math.sin(angle) * width / 2);
		GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		PathIterator i = s.getPathIterator(null, 0.25);
		float[] c = new float[6];
		float mx = 0, my = 0, lx = 0, ly = 0;
		while (!i.isDone()) {
			int k = i.currentSegment(c);
			if (k == PathIterator.SEG_MOVETO) {
				mx = lx = c[0];
				my = ly = c[1];
			} else {
				float x = c[0], y = c[1];
				if (k == PathIterator.SEG_CLOSE) {
					x = mx;
					y = my;
				}
				addSweep(path, lx, ly, x, y, dx, dy);
				lx = x;
				ly = y;
			}
			i.next();
		}
		return path;
	}

	/** Adds the area the nib sweeps from (x1,y1) to (x2,y2), always wound the same way. */
	private static void addSweep(GeneralPath path, float x1, float y1, float x2, float y2, float dx, float dy) {
		float cross = (x2 - x1) * dy - (y2 - y1) * dx;
		if (cross < 0) {
			dx = -dx;
			dy = -dy;
		}
		path.moveTo(x1 - dx, y1 - dy);
		path.lineTo(x2 - dx, y2 - dy);
		path.lineTo(x2 + dx, y2 + dy);
		path.lineTo(x1 + dx, y1 + dy);
		path.closePath();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CalligraphyStroke)) return false;
		CalligraphyStroke c = (CalligraphyStroke) obj;
		return c.width == width && c.angle == angle;
	}

	public int hashCode() {
		return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(angle);
	}
}
