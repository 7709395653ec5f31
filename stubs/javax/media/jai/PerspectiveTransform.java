/*
 * Small working replacement for JAI's PerspectiveTransform: the projective transform of the
 * plane held as a 3x3 matrix, x' = (m00 x + m01 y + m02) / (m20 x + m21 y + m22) and
 * y' = (m10 x + m11 y + m12) / (m20 x + m21 y + m22).
 */
package javax.media.jai;

import java.awt.geom.Point2D;

public class PerspectiveTransform {
	double m00, m01, m02, m10, m11, m12, m20, m21, m22;

	/** The identity. */
	public PerspectiveTransform() {
		m00 = m11 = m22 = 1;
	}

	private PerspectiveTransform(double m00, double m01, double m02, double m10, double m11, double m12,
			double m20, double m21, double m22) {
		this.m00 = m00;
		this.m01 = m01;
		this.m02 = m02;
		this.m10 = m10;
		this.m11 = m11;
		this.m12 = m12;
		this.m20 = m20;
		this.m21 = m21;
		this.m22 = m22;
	}

	/**
	 * The transform that maps the unit square's corners (0,0), (1,0), (1,1) and (0,1) to the
	 * points 0, 1, 2 and 3.
	 */
	static PerspectiveTransform getSquareToQuad(double x0, double y0, double x1, double y1, double x2, double y2,
			double x3, double y3) {
		double dx3 = x0 - x1 + x2 - x3;
		double dy3 = y0 - y1 + y2 - y3;
		if (dx3 == 0 && dy3 == 0) {
			return new PerspectiveTransform(x1 - x0, x2 - x1, x0, y1 - y0, y2 - y1, y0, 0, 0, 1);
		}
		double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
		double det = dx1 * dy2 - dx2 * dy1;
		double a = (dx3 * dy2 - dx2 * dy3) / det;
		double b = (dx1 * dy3 - dy1 * dx3) / det;
		return new PerspectiveTransform(x1 - x0 + a * x1, x3 - x0 + b * x3, x0, y1 - y0 + a * y1, y3 - y0 + b * y3,
				y0, a, b, 1);
	}

	/**
	 * The transform that maps each of the points 0 to 3 to the matching point 0' to 3'. Both
	 * lists must name the corners in the same order.
	 */
	public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1, double x2,
			double y2, double x3, double y3, double x0p, double y0p, double x1p, double y1p, double x2p, double y2p,
			double x3p, double y3p) {
		PerspectiveTransform toSquare = getSquareToQuad(x0, y0, x1, y1, x2, y2, x3, y3).adjoint();
		PerspectiveTransform fromSquare = getSquareToQuad(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
		PerspectiveTransform t = fromSquare.times(toSquare);
		if (t.m22 != 0) {
			double d = t.m22;
			t = new PerspectiveTransform(t.m00 / d, t.m01 / d, t.m02 / d, t.m10 / d, t.m11 / d, t.m12 / d, t.m20 / d,
					t.m21 / d, 1);
		}
		return t;
	}

	/**
	 * The adjoint matrix: a multiple of the inverse, which is the same projective transform.
	 */
	PerspectiveTransform adjoint() {
		return new PerspectiveTransform(m11 * m22 - m12 * m21, m02 * m21 - m01 * m22, m01 * m12 - m02 * m11,
				m12 * m20 - m10 * m22, m00 * m22 - m02 * m20, m02 * m10 - m00 * m12, m10 * m21 - m11 * m20,
				m01 * m20 - m00 * m21, m00 * m11 - m01 * m10);
	}

	/** this * t: t is applied first. */
	PerspectiveTransform times(PerspectiveTransform t) {
		return new PerspectiveTransform(m00 * t.m00 + m01 * t.m10 + m02 * t.m20,
				m00 * t.m01 + m01 * t.m11 + m02 * t.m21, m00 * t.m02 + m01 * t.m12 + m02 * t.m22,
				m10 * t.m00 + m11 * t.m10 + m12 * t.m20, m10 * t.m01 + m11 * t.m11 + m12 * t.m21,
				m10 * t.m02 + m11 * t.m12 + m12 * t.m22, m20 * t.m00 + m21 * t.m10 + m22 * t.m20,
				m20 * t.m01 + m21 * t.m11 + m22 * t.m21, m20 * t.m02 + m21 * t.m12 + m22 * t.m22);
	}

	/** Copies the matrix into matrix[row][column]. */
	public double[][] getMatrix(double[][] matrix) {
		if (matrix == null)
			matrix = new double[3][3];
		matrix[0][0] = m00;
		matrix[0][1] = m01;
		matrix[0][2] = m02;
		matrix[1][0] = m10;
		matrix[1][1] = m11;
		matrix[1][2] = m12;
		matrix[2][0] = m20;
		matrix[2][1] = m21;
		matrix[2][2] = m22;
		return matrix;
	}

	/**
	 * Maps src and stores the result in dst, or in a new point of src's kind when dst is null.
	 * Returns dst.
	 */
	public Point2D transform(Point2D src, Point2D dst) {
		if (dst == null) {
			if (src instanceof Point2D.Double)
				dst = new Point2D.Double();
			else
				dst = new Point2D.Float();
		}
		double x = src.getX(), y = src.getY();
		double w = m20 * x + m21 * y + m22;
		dst.setLocation((m00 * x + m01 * y + m02) / w, (m10 * x + m11 * y + m12) / w);
		return dst;
	}
}
