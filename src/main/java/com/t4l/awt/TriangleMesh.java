package com.t4l.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.jai.PerspectiveTransform;

import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookRenderingInfo;

/**
 * Warps an image by a grid of triangles: the image (width by height) is cut into columns by rows
 * cells of two triangles each, every grid point is moved, and each triangle of the image is drawn
 * into the triangle its moved corners make.
 */
public class TriangleMesh {
	final int columns, rows, width, height;
	/** Where each grid point [column][row] goes. */
	final Point2D[][] vertices;

	/** A mesh that moves the grid points by the perspective transform. */
	public TriangleMesh(int columns, int rows, int width, int height, PerspectiveTransform transform) {
		this(columns, rows, width, height);
		for (int x = 0; x <= columns; x++) {
			for (int y = 0; y <= rows; y++) {
				transform.transform(source(x, y), vertices[x][y]);
			}
		}
	}

	TriangleMesh(int columns, int rows, int width, int height) {
		this.columns = columns;
		this.rows = rows;
		this.width = width;
		this.height = height;
		vertices = new Point2D[columns + 1][rows + 1];
		for (int x = 0; x <= columns; x++) {
			for (int y = 0; y <= rows; y++) {
				vertices[x][y] = source(x, y);
			}
		}
	}

	/** Where grid point [x][y] lies in the image. */
	Point2D source(int x, int y) {
		return new Point2D.Double((double) width * x / columns, (double) height * y / rows);
	}

	/** The bounds of the moved grid. */
	public Rectangle2D getMeshBounds() {
		Rectangle2D r = new Rectangle2D.Double(vertices[0][0].getX(), vertices[0][0].getY(), 0, 0);
		for (int x = 0; x <= columns; x++) {
			for (int y = 0; y <= rows; y++) {
				r.add(vertices[x][y]);
			}
		}
		return r;
	}

	/** The area the meshed image covers: the mesh bounds. */
	protected Rectangle2D getOutputBounds() {
		return getMeshBounds();
	}

	/**
	 * Tells the rendering info where the warped image lies: its bounds move to the output bounds
	 * (the transform's corners are already in the space of the image bounds, not relative to them),
	 * its size becomes theirs (a rendering's size follows its image), and its corners go where the
	 * mesh takes them.
	 */
	public void applyMeshBounds(LookRenderingInfo info) {
		Rectangle2D mb = getOutputBounds();
		Rectangle2D ib = info.getImageBounds();
		double sx = ib.getWidth() / width, sy = ib.getHeight() / height;
		info.setTopLeft(map(info.getTopLeft(), mb));
		info.setTopRight(map(info.getTopRight(), mb));
		info.setBottomLeft(map(info.getBottomLeft(), mb));
		info.setBottomRight(map(info.getBottomRight(), mb));
		info.setImageBounds(mb.getX(), mb.getY(), Math.max(1, mb.getWidth()) * sx,
				Math.max(1, mb.getHeight()) * sy);
		if (info instanceof LookRendering == false) info.setSize(Math.max(1, (int) (mb.getWidth() + .5)), Math.max(1, (int) (mb.getHeight() + .5)));
	}

	/** Where the mesh takes an image point, relative to the given bounds. */
	Point2D map(Point2D p, Rectangle2D mb) {
		double fx = Math.max(0, Math.min(columns, p.getX() * columns / width)), fy = Math.max(0, Math.min(rows, p.getY() * rows / height));
		int x = Math.min(columns - 1, (int) fx), y = Math.min(rows - 1, (int) fy);
		double u = fx - x, v = fy - y;
		Point2D a = vertices[x][y], b = vertices[x + 1][y], c = vertices[x][y + 1], d = vertices[x + 1][y + 1];
		double px = (1 - u) * (1 - v) * a.getX() + u * (1 - v) * b.getX() + (1 - u) * v * c.getX() + u * v * d.getX();
		double py = (1 - u) * (1 - v) * a.getY() + u * (1 - v) * b.getY() + (1 - u) * v * c.getY() + u * v * d.getY();
		return new Point2D.Double(px - mb.getX(), py - mb.getY());
	}

	/**
	 * Draws the warped src into dst (or a new image when dst is null or too small), whose top
	 * left is the top left of the output bounds.
	 */
	public BufferedImage meshedImage(BufferedImage src, BufferedImage dst) {
		Rectangle2D out = getOutputBounds();
		int w = Math.max(1, (int) (out.getWidth() + .5)), h = Math.max(1, (int) (out.getHeight() + .5));
		if (dst == null || dst.getWidth() < w || dst.getHeight() < h) dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.translate(-out.getX(), -out.getY());
		double sx = (double) src.getWidth() / width, sy = (double) src.getHeight() / height;
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				drawTriangle(g, src, sx, sy, x, y, x + 1, y, x, y + 1);
				drawTriangle(g, src, sx, sy, x + 1, y, x + 1, y + 1, x, y + 1);
			}
		}
		g.dispose();
		return dst;
	}

	private void drawTriangle(Graphics2D g, BufferedImage src, double sx, double sy, int x1, int y1, int x2, int y2, int x3, int y3) {
		Point2D s1 = source(x1, y1), s2 = source(x2, y2), s3 = source(x3, y3);
		Point2D d1 = vertices[x1][y1], d2 = vertices[x2][y2], d3 = vertices[x3][y3];
		AffineTransform t;
		try {
			t = AffineTransformUtils.createTransform(new Point2D.Double(s1.getX() * sx, s1.getY() * sy), new Point2D.Double(s2.getX() * sx,
					s2.getY() * sy), new Point2D.Double(s3.getX() * sx, s3.getY() * sy), d1, d2, d3);
		} catch (IllegalArgumentException e) {
			return; // a triangle squashed to a line shows nothing
		}
		GeneralPath triangle = new GeneralPath();
		triangle.moveTo((float) d1.getX(), (float) d1.getY());
		triangle.lineTo((float) d2.getX(), (float) d2.getY());
		triangle.lineTo((float) d3.getX(), (float) d3.getY());
		triangle.closePath();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(triangle);
		g2.transform(t);
		g2.drawImage(src, 0, 0, null);
		g2.dispose();
		if (isDrawingMesh()) {
			g.setColor(Color.red);
			g.draw(triangle);
		}
	}

	boolean isDrawingMesh() {
		return false;
	}

	/**
	 * A mesh whose grid points each have a depth: a point at depth z is drawn toward the center
	 * of the image, as if z further away, so the image seems to tilt into the screen.
	 */
	public static class DepthWarp extends TriangleMesh {
		double[][] z;
		boolean drawMesh;

		public DepthWarp(int columns, int rows, int width, int height) {
			super(columns, rows, width, height);
			z = new double[columns + 1][rows + 1];
		}

		/** The depths, [column][row]; a copy. */
		public double[][] getVecticesZ() {
			double[][] r = new double[z.length][];
			for (int i = 0; i < z.length; i++) {
				r[i] = z[i].clone();
			}
			return r;
		}

		/** Sets the depths (none below 0) and moves the grid points to match. */
		public void setVecticesZ(double[][] depths) {
			double cx = width / 2.0, cy = height / 2.0, f = 4;
			for (int x = 0; x <= columns; x++) {
				for (int y = 0; y <= rows; y++) {
					z[x][y] = depths[x][y];
					double scale = f / (f + Math.max(0, depths[x][y]));
					Point2D s = source(x, y);
					vertices[x][y].setLocation(cx + (s.getX() - cx) * scale, cy + (s.getY() - cy) * scale);
				}
			}
		}

		/** Whether the triangles are outlined on the meshed image. */
		public void setDrawMesh(boolean b) {
			drawMesh = b;
		}

		boolean isDrawingMesh() {
			return drawMesh;
		}

		/** The image keeps its own frame: the output covers 0,0 to width,height. */
		protected Rectangle2D getOutputBounds() {
			return new Rectangle2D.Double(0, 0, width, height);
		}
	}
}
