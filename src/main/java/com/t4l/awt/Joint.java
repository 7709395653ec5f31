package com.t4l.awt;

import java.io.Serializable;

/**
 * A point of a path seen from its control handles: (dx1, dy1) is the incoming handle and (dx2,
 * dy2) the outgoing one, both relative to the point, and the type tells how the point bends.
 */
public class Joint implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public float dx1, dy1, dx2, dy2;
	int type;

	public Joint(float dx1, float dy1, float dx2, float dy2, int type) {
		this.dx1 = dx1;
		this.dy1 = dy1;
		this.dx2 = dx2;
		this.dy2 = dy2;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public Object clone() {
		return new Joint(dx1, dy1, dx2, dy2, type);
	}

	/** The joint a fraction f of the way from j1 (f = 0) to j2 (f = 1), of j1's type. */
	public static Joint blendJoints(Joint j1, Joint j2, float f) {
		return new Joint(j1.dx1 + (j2.dx1 - j1.dx1) * f, j1.dy1 + (j2.dy1 - j1.dy1) * f, j1.dx2 + (j2.dx2 - j1.dx2) * f,
				j1.dy2 + (j2.dy2 - j1.dy2) * f, j1.type);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Joint)) return false;
		Joint j = (Joint) obj;
		return j.dx1 == dx1 && j.dy1 == dy1 && j.dx2 == dx2 && j.dy2 == dy2 && j.type == type;
	}

	public int hashCode() {
		return Float.floatToIntBits(dx1 + dy1 * 3 + dx2 * 7 + dy2 * 11) + type;
	}

	public String toString() {
		return "Joint[" + dx1 + ", " + dy1 + ", " + dx2 + ", " + dy2 + ", type=" + type + "]";
	}
}
