package com.t4l.geom;

import java.awt.geom.Point2D;
import java.io.Serializable;

/** A point in double precision that can be serialized. */
public class SerializablePoint2D extends Point2D.Double implements Serializable {
	private static final long serialVersionUID = 1L;

	public SerializablePoint2D(Point2D p) {
		super(p.getX(), p.getY());
	}
}
