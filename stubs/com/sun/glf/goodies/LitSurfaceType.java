/*
 * Small working replacement for the GLF library's LitSurfaceType: how much of the light a
 * surface sends back diffusely.
 */
package com.sun.glf.goodies;

public class LitSurfaceType {
	/** A plain surface: lit flat at 45 degrees by a light of intensity 2, it keeps its colors (2 * cos 45 * sqrt(0.5) = 1). */
	public static final LitSurfaceType NORMAL = new LitSurfaceType(Math.sqrt(0.5));

	double diffuse;

	LitSurfaceType(double diffuse) {
		this.diffuse = diffuse;
	}
}
