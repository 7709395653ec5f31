package com.obberex.math;

/** Whole-number rounding of doubles. */
public class MathG {
	public static int ceilInt(double d) {
		return (int) Math.ceil(d);
	}
}
