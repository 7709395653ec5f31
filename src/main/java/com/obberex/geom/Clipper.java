package com.obberex.geom;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/** Cuts shapes down to rectangles. */
public class Clipper {

	/** The part of the shape (as a filled area) that lies inside the rectangle. */
	public static GeneralPath clipToRect(Shape s, Rectangle2D r) {
		Area a = new Area(s);
		a.intersect(new Area(r));
		return new GeneralPath(a);
	}
}
