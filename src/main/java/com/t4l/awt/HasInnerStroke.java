package com.t4l.awt;

import java.awt.Stroke;

/** A stroke that wraps another stroke and adds to what it draws. */
public interface HasInnerStroke extends Stroke {
	public Stroke getInnerStroke();
	public void setInnerStroke(Stroke s);
	public HasInnerStroke cloneStroke();
	public float getLineWidth();
}
