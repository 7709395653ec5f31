/*
 * Holds one shape that is both filled and outlined, built by GraphicsWriter.getInstructions from a
 * fill directly followed by a draw of an equal shape.
 */
package com.obberex.graphics;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/** A shape that is filled and then outlined: a FillInstruction and DrawInstruction joined. */
public class BasicShapeInstruction extends GraphicInstruction {
	final Shape shape;
	final Paint fillPaint, strokePaint;
	final Stroke stroke;

	BasicShapeInstruction(FillInstruction fill, DrawInstruction draw) {
		// The transform and opacity come from the fill alone; the pairing only happens when the
		// draw has equal ones.
		super(fill.transform, fill.opacity);
		shape = fill.shape;
		fillPaint = fill.fillPaint;
		stroke = draw.stroke;
		strokePaint = draw.strokePaint;
	}

	public Shape getShape() {
		return shape;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public String toString() {
		return "BasicShapeInstruction[" + shape.getBounds2D() + ", fill=" + fillPaint + ", stroke=" + strokePaint + ", opacity=" + opacity + "]";
	}
}
