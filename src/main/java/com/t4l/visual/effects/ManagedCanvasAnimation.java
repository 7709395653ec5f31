package com.t4l.visual.effects;

import com.t4l.visual.VisualCanvas;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A canvas effect (see CanvasAnimationManager) with its option and data, such as a zoom toward a
 * target rectangle, as a canvas keeps it.
 */
public class ManagedCanvasAnimation implements Serializable {

	private static final long serialVersionUID = 1L;

	final transient VisualCanvas canvas;
	final String name;
	final String option;
	final Rectangle2D data;

	public ManagedCanvasAnimation(VisualCanvas canvas, String name, String option, Rectangle2D data) {
		this.canvas = canvas;
		this.name = name;
		this.option = option;
		this.data = data == null ? null : (Rectangle2D) data.clone();
	}

	public String getName() {
		return name;
	}

	public String getOption() {
		return option;
	}

	/** The target rectangle of the effect, or null. */
	public Rectangle2D getData() {
		return data == null ? null : (Rectangle2D) data.clone();
	}
}
