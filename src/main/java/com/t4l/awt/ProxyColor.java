package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;

/**
 * A Color that stands for another paint where only a Color may go (as in styled text); a
 * graphics that knows it paints with getPaint(). As a plain Color it is the paint's color, or
 * gray for other paints.
 */
public class ProxyColor extends Color {
	private static final long serialVersionUID = 1L;

	final Paint paint;

	public ProxyColor(Paint paint) {
		super(paint instanceof Color ? ((Color) paint).getRGB() : Color.gray.getRGB(), true);
		this.paint = paint;
	}

	public Paint getPaint() {
		return paint;
	}
}
