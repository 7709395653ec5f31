package com.t4l.awt;

import java.awt.Stroke;
import java.io.Serializable;

/** A stroke of a given width whose outline is built by its subclass. */
public abstract class StyledStroke implements Stroke, Serializable {
	private static final long serialVersionUID = 1L;

	public float width;

	public StyledStroke(float width) {
		this.width = width;
	}

	public float getLineWidth() {
		return width;
	}
}
