/*
 * Small working replacement for the GLF library's DirectionalLight: a light from far away along
 * one direction, with an intensity and a color, used by LitSurface.
 */
package com.sun.glf.goodies;

import java.awt.Color;

public class DirectionalLight {
	/** Unit vector pointing from the surface toward the light. */
	double[] direction;
	double intensity;
	Color color;

	public DirectionalLight(double[] direction, double intensity, Color color) {
		double len = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
		if (len == 0)
			throw new IllegalArgumentException("zero light direction");
		this.direction = new double[] { direction[0] / len, direction[1] / len, direction[2] / len };
		this.intensity = intensity;
		this.color = color;
	}
}
