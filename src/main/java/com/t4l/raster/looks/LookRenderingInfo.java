/*
 * Holds the geometry used to draw a look: four corner points that may form any quadrilateral, an
 * integer pixel width and height, and a separate image bounds rectangle. Each set method compares
 * against the current value first and returns true only when something actually changed. Getters
 * copy values into a caller-supplied or new object instead of handing out the internal points, and
 * the copy constructor and clone rely on that copying. The main constructor places the corners at
 * the origin with the given size, while the image bounds keep the given offset.
 */
package com.t4l.raster.looks;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * a very simple container for the various information needed to render a look.
 */
public class LookRenderingInfo {
	/**
	 * True when either side is under 0.01, so a 100 by 0.005 rectangle counts as trivial; negative
	 * sizes count too.
	 */
	public static boolean isTrivial(Rectangle2D b) {
		return (b.getWidth() < 0.01 || b.getHeight() < 0.01);
	}

	/**
	 * Owned by this object; setters copy coordinates into them with setLocation, so no outside
	 * point is ever shared.
	 */
	private Point2D topLeft = new Point2D.Double(), topRight = new Point2D.Double(),
			bottomLeft = new Point2D.Double(), bottomRight = new Point2D.Double();

	/**
	 * Pixel size, zero until set; once a value is set, the setters reject a change to zero.
	 */
	private int width, height;

	/**
	 * Package-visible, so code in the same package can reach it without the copying getter.
	 */
	Rectangle2D imageBounds = new Rectangle2D.Double();

	public LookRenderingInfo(double x, double y, double width, double height) {
		// this leaves width & height at zero
		setImageBounds(x, y, width, height);

		// Corners start at the origin, not at x,y, so they describe the look in its own space
		// while imageBounds keeps the offset.
		setCorners(0, 0, width, height);
		// Adding 0.5 before the int cast rounds non-negative sizes, so 99.6 becomes 100 and 99.4
		// becomes 99; a size under 0.5 rounds to 0, which equals the default, so setWidth returns
		// false instead of throwing.
		setWidth((int) (width + .5));
		setHeight((int) (height + .5));
	}

	public LookRenderingInfo(Rectangle2D r) {
		this(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public LookRenderingInfo(LookRenderingInfo info) {
		// these are cloned by the set-accessor
		setBottomLeft(info.getBottomLeft());
		setBottomRight(info.getBottomRight());
		setTopLeft(info.getTopLeft());
		setTopRight(info.getTopRight());

		// clone these as well (not as efficient as it could be, but that's the
		// way
		// it is for now
		setImageBounds(info.getImageBounds());

		// these are primatives
		setWidth(info.getWidth());
		setHeight(info.getHeight());
	}

	/**
	 * Makes a deep copy through the copy constructor rather than calling super.clone.
	 */
	public Object clone() {
		return new LookRenderingInfo(this);
	}

	/**
	 * Mean of the four corner x values, so corners at x 0, 10, 0 and 10 give 5.
	 */
	public double getCenterX() {
		return (topLeft.getX() + topRight.getX() + bottomLeft.getX() + bottomRight.getX()) / 4;
	}

	/**
	 * Moves all four corners in place; width, height and imageBounds stay the same, and nothing
	 * reports whether anything moved.
	 */
	public void translateCorners(double dx, double dy) {
		topLeft.setLocation(topLeft.getX() + dx, topLeft.getY() + dy);
		topRight.setLocation(topRight.getX() + dx, topRight.getY() + dy);
		bottomLeft.setLocation(bottomLeft.getX() + dx, bottomLeft.getY() + dy);
		bottomRight.setLocation(bottomRight.getX() + dx, bottomRight.getY() + dy);
	}

	public double getCenterY() {
		return (topLeft.getY() + topRight.getY() + bottomLeft.getY() + bottomRight.getY()) / 4;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The equality test comes before the zero check, so setting 0 while width is already 0 returns
	 * false instead of throwing; negative values are accepted.
	 */
	public boolean setWidth(int w) {
		if (w == width) return false;
		if (w == 0) throw new IllegalArgumentException();
		width = w;
		return true;
	}

	public boolean setHeight(int h) {
		if (h == height) return false;
		if (h == 0) throw new IllegalArgumentException();
		height = h;
		return true;
	}

	/**
	 * Both setters always run, so height is updated even when width did not change.
	 */
	public boolean setSize(int width, int height) {
		boolean returnValue = false;
		if (setWidth(width)) returnValue = true;
		if (setHeight(height)) returnValue = true;
		return returnValue;
	}

	public boolean setCorners(Rectangle2D r) {
		return setCorners(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * Builds axis-aligned corners from the origin point, so (2, 3, 10, 5) gives top right (12, 3),
	 * bottom left (2, 8) and bottom right (12, 8); returns true if any one corner moved.
	 */
	public boolean setCorners(double x, double y, double width, double height) {
		boolean returnValue = false;

		if (setTopLeft(x, y)) returnValue = true;
		if (setTopRight(x + width, y)) returnValue = true;
		if (setBottomLeft(x, y + height)) returnValue = true;
		if (setBottomRight(x + width, y + height)) returnValue = true;

		return returnValue;
	}

	/**
	 * Zero-size bounds are still stored; the method only reports them to standard error with a
	 * stack trace.
	 */
	public boolean setImageBounds(double x, double y, double width, double height) {
		if (imageBounds.getX() == x && imageBounds.getY() == y && imageBounds.getWidth() == width
				&& imageBounds.getHeight() == height) return false;

		imageBounds.setFrame(x, y, width, height);
		if (width == 0 || height == 0) {
			System.err.println("setImageBounds( " + x + ", " + y + ", " + width + ", " + height + " )");
			Thread.dumpStack();
		}

		return true;
	}

	public boolean setImageBounds(Rectangle2D r) {
		return setImageBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public Rectangle2D getImageBounds() {
		return getImageBounds(null);
	}

	/**
	 * Reuses dest when given, so a caller can avoid allocating a new rectangle on each call.
	 */
	public Rectangle2D getImageBounds(Rectangle2D dest) {
		if (dest == null) dest = new Rectangle2D.Double();

		dest.setFrame(imageBounds.getX(), imageBounds.getY(), imageBounds.getWidth(), imageBounds.getHeight());
		return dest;
	}

	public Rectangle getCornerBounds() {
		return getCornerBounds(null);
	}

	/**
	 * Starts from an empty frame at the top left and grows it by each other corner, giving the box
	 * that encloses the quadrilateral; this variant stores it in an integer Rectangle, while
	 * getCornerBounds2D keeps double precision.
	 */
	public Rectangle getCornerBounds(Rectangle dest) {
		if (dest == null) dest = new Rectangle();

		// no true rectangles -- just use what we're given.
		dest.setFrame(topLeft.getX(), topLeft.getY(), 0, 0);
		dest.add(topRight);
		dest.add(bottomLeft);
		dest.add(bottomRight);

		return dest;
	}

	public Rectangle2D getCornerBounds2D() {
		return getCornerBounds2D(null);
	}

	public Rectangle2D getCornerBounds2D(Rectangle2D dest) {
		if (dest == null) dest = new Rectangle2D.Double();

		// no true rectangles -- just use what we're given.
		dest.setFrame(topLeft.getX(), topLeft.getY(), 0, 0);
		dest.add(topRight);
		dest.add(bottomLeft);
		dest.add(bottomRight);

		return dest;
	}

	/**
	 * Each corner is checked on its own, and the result is true if any one of them changed.
	 */
	public synchronized boolean setCorners(Point2D topLeft, Point2D topRight, Point2D bottomLeft, Point2D bottomRight) {
		boolean returnValue = false;

		if (setTopLeft(topLeft)) returnValue = true;
		if (setTopRight(topRight)) returnValue = true;
		if (setBottomLeft(bottomLeft)) returnValue = true;
		if (setBottomRight(bottomRight)) returnValue = true;

		return returnValue;
	}

	public synchronized Point2D getTopLeft() {
		return getTopLeft(null);
	}

	public synchronized Point2D getTopRight() {
		return getTopRight(null);
	}

	public synchronized Point2D getBottomLeft() {
		return getBottomLeft(null);
	}

	public synchronized Point2D getBottomRight() {
		return getBottomRight(null);
	}

	/**
	 * Copies the corner into p, so the caller cannot move the internal point.
	 */
	public synchronized Point2D getTopLeft(Point2D p) {
		if (p == null) p = new Point2D.Double();
		p.setLocation(topLeft);
		return p;
	}

	public synchronized Point2D getTopRight(Point2D p) {
		if (p == null) p = new Point2D.Double();
		p.setLocation(topRight);
		return p;
	}

	public synchronized Point2D getBottomLeft(Point2D p) {
		if (p == null) p = new Point2D.Double();
		p.setLocation(bottomLeft);
		return p;
	}

	public synchronized Point2D getBottomRight(Point2D p) {
		if (p == null) p = new Point2D.Double();
		p.setLocation(bottomRight);
		return p;
	}

	public synchronized boolean setTopLeft(Point2D newTopLeft) {
		return setTopLeft(newTopLeft.getX(), newTopLeft.getY());
	}

	/**
	 * Uses exact double equality, so any difference at all counts as a change.
	 */
	public synchronized boolean setTopLeft(double x, double y) {
		if (topLeft.getX() == x && topLeft.getY() == y) return false;

		topLeft.setLocation(x, y);
		return true;
	}

	public synchronized boolean setTopRight(Point2D newTopRight) {
		return setTopRight(newTopRight.getX(), newTopRight.getY());
	}

	public synchronized boolean setTopRight(double x, double y) {
		if (topRight.getX() == x && topRight.getY() == y) return false;

		topRight.setLocation(x, y);
		return true;
	}

	public synchronized boolean setBottomLeft(Point2D newBottomLeft) {
		return setBottomLeft(newBottomLeft.getX(), newBottomLeft.getY());
	}

	public synchronized boolean setBottomLeft(double x, double y) {
		if (bottomLeft.getX() == x && bottomLeft.getY() == y) return false;

		bottomLeft.setLocation(x, y);
		return true;
	}

	public synchronized boolean setBottomRight(Point2D newBottomRight) {
		return setBottomRight(newBottomRight.getX(), newBottomRight.getY());
	}

	public synchronized boolean setBottomRight(double x, double y) {
		if (bottomRight.getX() == x && bottomRight.getY() == y) return false;

		bottomRight.setLocation(x, y);
		return true;
	}

	/**
	 * Lists the corners, pixel size and image bounds in a single line.
	 */
	public String toString() {
		return "LookRenderingInfo[ topLeft = " + toString(topLeft) + ", topRight = " + toString(topRight)
				+ ", bottomLeft = " + toString(bottomLeft) + ", bottomRight = " + toString(bottomRight) + ", width = "
				+ width + ", height = " + height + ", imageBounds = " + imageBounds + "]";
	}

	private String toString(Point2D p) {
		return "(" + p.getX() + ", " + p.getY() + ")";
	}
}
