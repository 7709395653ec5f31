package com.t4l.math;

/** Comparisons of floating point numbers. */
public class MiscMath {
	/** True when a and b differ by no more than the tolerance. */
	public static boolean equals(double a, double b, float tolerance) {
		return Math.abs(a - b) <= tolerance || (Double.isNaN(a) && Double.isNaN(b));
	}
}
