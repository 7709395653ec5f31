package com.t4l.awt;

/**
 * Where a VerticalLayout puts a component: the components are spread from the top (the lowest
 * alignment) to the bottom (the highest).
 */
public class VerticalConstraint {
	float alignment;

	public VerticalConstraint(float alignment) {
		this.alignment = alignment;
	}
}
