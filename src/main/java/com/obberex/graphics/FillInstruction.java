/*
 * Records one filled shape in user space with the paint in force; GraphicsWriter makes these for
 * every fill, and for text after it has become outline shapes.
 */
package com.obberex.graphics;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/** A shape filled with a paint. */
public class FillInstruction extends GraphicInstruction {
	final Shape shape;
	final Paint fillPaint;

	FillInstruction(Shape shape, Paint fillPaint, AffineTransform transform, float opacity) {
		super(transform, opacity);
		this.shape = shape;
		this.fillPaint = fillPaint;
	}

	public Shape getShape() {
		return shape;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public String toString() {
		return "FillInstruction[" + shape.getBounds2D() + ", " + fillPaint + ", opacity=" + opacity + "]";
	}
}
