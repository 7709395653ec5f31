/*
 * Small working replacement for the GLF library's LitSurface: a surface with an elevation map
 * and a surface type, lit by an ambient level and by directional lights.
 */
package com.sun.glf.goodies;

import java.util.Vector;

public class LitSurface {
	double ambient;
	LitSurfaceType type;
	ElevationMap map;
	Vector lights = new Vector();

	public LitSurface(double ambient, LitSurfaceType type, ElevationMap map) {
		this.ambient = ambient;
		this.type = type;
		this.map = map;
	}

	public void addLight(DirectionalLight light) {
		lights.addElement(light);
	}

	/**
	 * Stores in rgb the factors by which red, green and blue are lit at (x, y): the ambient
	 * level plus the diffuse light of each light source that faces the surface there.
	 */
	void getLighting(int x, int y, double[] normal, double[] rgb) {
		rgb[0] = rgb[1] = rgb[2] = ambient;
		if (map != null)
			map.getNormal(x, y, normal);
		else {
			normal[0] = normal[1] = 0;
			normal[2] = 1;
		}
		for (int i = 0; i < lights.size(); i++) {
			DirectionalLight l = (DirectionalLight) lights.elementAt(i);
			double d = normal[0] * l.direction[0] + normal[1] * l.direction[1] + normal[2] * l.direction[2];
			if (d <= 0)
				continue;
			d *= l.intensity * type.diffuse;
			rgb[0] += d * l.color.getRed() / 255.0;
			rgb[1] += d * l.color.getGreen() / 255.0;
			rgb[2] += d * l.color.getBlue() / 255.0;
		}
	}
}
