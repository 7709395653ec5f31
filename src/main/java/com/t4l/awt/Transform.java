package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.media.jai.PerspectiveTransform;

import com.t4l.geom.RectangularTransform;

/**
 * One of the transforms that handles and crops work with: an AffineTransform, a
 * RectangularTransform or a projective (perspective) transform. getTransform hands back the
 * object it was made from.
 */
public class Transform implements Cloneable {
	Object transform;
	/** The projective matrix, [row][column], for perspective transforms and their inverses. */
	double[][] matrix;

	public Transform() {
		this(new AffineTransform());
	}

	public Transform(AffineTransform t) {
		transform = new AffineTransform(t);
	}

	public Transform(RectangularTransform t) {
		transform = t.clone();
	}

	public Transform(PerspectiveTransform t) {
		transform = t;
		matrix = t.getMatrix(null);
	}

	Transform(double[][] matrix) {
		this.matrix = matrix;
		transform = matrix;
	}

	/** The AffineTransform, RectangularTransform or PerspectiveTransform (double[3][3] for an inverted one). */
	public Object getTransform() {
		return transform;
	}

	public boolean isIdentity() {
		if (transform instanceof AffineTransform) return ((AffineTransform) transform).isIdentity();
		if (transform instanceof RectangularTransform) return ((RectangularTransform) transform).isIdentity();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (matrix[i][j] != (i == j ? matrix[2][2] : 0)) return false;
			}
		}
		return true;
	}

	/** Maps src into dst (a new point when dst is null) and returns it. */
	public Point2D transform(Point2D src, Point2D dst) {
		if (transform instanceof AffineTransform) return ((AffineTransform) transform).transform(src, dst);
		if (transform instanceof RectangularTransform) return ((RectangularTransform) transform).transform(src, dst);
		if (dst == null) dst = new Point2D.Double();
		double x = src.getX(), y = src.getY();
		double w = matrix[2][0] * x + matrix[2][1] * y + matrix[2][2];
		dst.setLocation((matrix[0][0] * x + matrix[0][1] * y + matrix[0][2]) / w, (matrix[1][0] * x + matrix[1][1] * y + matrix[1][2]) / w);
		return dst;
	}

	public Transform createInverse() throws NoninvertibleTransformException, CloneNotSupportedException {
		if (transform instanceof AffineTransform) return new Transform(((AffineTransform) transform).createInverse());
		if (transform instanceof RectangularTransform) {
			if (((RectangularTransform) transform).getDeterminant() == 0) throw new NoninvertibleTransformException("Determinant is 0");
			return new Transform(((RectangularTransform) transform).createInverse());
		}
		double[][] m = matrix;
		double[][] r = new double[3][3];
		// the adjugate; a projective matrix need not be divided by the determinant
		r[0][0] = m[1][1] * m[2][2] - m[1][2] * m[2][1];
		r[0][1] = m[0][2] * m[2][1] - m[0][1] * m[2][2];
		r[0][2] = m[0][1] * m[1][2] - m[0][2] * m[1][1];
		r[1][0] = m[1][2] * m[2][0] - m[1][0] * m[2][2];
		r[1][1] = m[0][0] * m[2][2] - m[0][2] * m[2][0];
		r[1][2] = m[0][2] * m[1][0] - m[0][0] * m[1][2];
		r[2][0] = m[1][0] * m[2][1] - m[1][1] * m[2][0];
		r[2][1] = m[0][1] * m[2][0] - m[0][0] * m[2][1];
		r[2][2] = m[0][0] * m[1][1] - m[0][1] * m[1][0];
		double det = m[0][0] * r[0][0] + m[0][1] * r[1][0] + m[0][2] * r[2][0];
		if (det == 0) throw new NoninvertibleTransformException("Determinant is 0");
		return new Transform(r);
	}

	public Object clone() {
		if (transform instanceof AffineTransform) return new Transform((AffineTransform) transform);
		if (transform instanceof RectangularTransform) return new Transform((RectangularTransform) transform);
		double[][] m = new double[3][];
		for (int i = 0; i < 3; i++) {
			m[i] = matrix[i].clone();
		}
		Transform t = new Transform(m);
		if (transform instanceof PerspectiveTransform) t.transform = transform;
		return t;
	}
}
