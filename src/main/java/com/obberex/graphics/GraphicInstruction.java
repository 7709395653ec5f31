package com.obberex.graphics;

import java.awt.geom.AffineTransform;

/** One painting call that a GraphicsWriter recorded, with the transform and opacity it had. */
public abstract class GraphicInstruction {
	final AffineTransform transform;
	final float opacity;

	GraphicInstruction(AffineTransform transform, float opacity) {
		this.transform = new AffineTransform(transform);
		this.opacity = opacity;
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public float getOpacity() {
		return opacity;
	}
}
