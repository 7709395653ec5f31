/*
 * Holds a stroke, its paint and an active flag in get/set pairs, plus the stroked shape.
 */
package com.t4l.awt;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

public interface HasStroke {
	public Stroke getStroke();
	public void setStroke(Stroke s);
	public Paint getStrokePaint();
	public void setStrokePaint(Paint p);
	public boolean isStrokeActive();
	public void setStrokeActive(boolean b);
	public Shape getStrokedShape();
}
