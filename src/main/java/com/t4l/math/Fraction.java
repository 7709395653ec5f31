package com.t4l.math;

/** Writes numbers the way rulers label them. */
public class Fraction {
	static final int[] DENOMINATORS = { 2, 4, 8, 16 };

	/**
	 * A number within a thousandth of a whole number of halves, quarters, eighths or sixteenths
	 * is written with that fraction ("1 1/2", "3/4", "-2 1/8"); whole numbers without one; any
	 * other number as it is.
	 */
	public static String expressWithFraction(double d) {
		String sign = d < 0 ? "-" : "";
		double a = Math.abs(d);
		long whole = (long) Math.floor(a + 0.001);
		double rest = a - whole;
		if (rest < 0.001) return (whole == 0 ? "" : sign) + whole;
		for (int i = 0; i < DENOMINATORS.length; i++) {
			double n = rest * DENOMINATORS[i];
			if (Math.abs(n - Math.round(n)) < 0.001 * DENOMINATORS[i]) {
				String f = Math.round(n) + "/" + DENOMINATORS[i];
				return sign + (whole == 0 ? f : whole + " " + f);
			}
		}
		return Double.toString(d);
	}
}
