/*
 * Records one outline as GraphicsWriter saw it: the shape in user space with the stroke and paint
 * in force, plus the copied transform and opacity held by GraphicInstruction.
 */
package com.obberex.graphics;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/** A shape outlined with a stroke and paint. */
public class DrawInstruction extends GraphicInstruction {
	final Shape shape;
	final Stroke stroke;
	final Paint strokePaint;

	DrawInstruction(Shape shape, Stroke stroke, Paint strokePaint, AffineTransform transform, float opacity) {
		super(transform, opacity);
		this.shape = shape;
		this.stroke = stroke;
		this.strokePaint = strokePaint;
	}

	public Shape getShape() {
		return shape;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public String toString() {
		// Only the shape's bounds are printed, so two different shapes with equal bounds print
		// alike.
		return "DrawInstruction[" + shape.getBounds2D() + ", " + stroke + ", " + strokePaint + ", opacity=" + opacity + "]";
	}
}
