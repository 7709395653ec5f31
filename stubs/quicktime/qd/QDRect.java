/*
 * Plain stand-in for QuickTime for Java's QDRect: a rectangle of whole pixels.
 */
package quicktime.qd;

import java.awt.Dimension;

/**
 * Holds int coordinates, where QuickDraw rectangles hold 16-bit ones.
 */
public class QDRect {
	int x, y, width, height;

	public QDRect(int width, int height) {
		this(0, 0, width, height);
	}

	public QDRect(Dimension d) {
		this(0, 0, d.width, d.height);
	}

	public QDRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String toString() {
		return "QDRect[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
	}
}
