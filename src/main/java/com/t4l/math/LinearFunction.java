package com.t4l.math;

/** The straight line through two points (x1, y1) and (x2, y2). */
public class LinearFunction {
	final double slope, intercept;

	public LinearFunction(double x1, double y1, double x2, double y2) {
		if (x1 == x2) throw new IllegalArgumentException("x1 and x2 are both " + x1);
		slope = (y2 - y1) / (x2 - x1);
		intercept = y1 - slope * x1;
	}

	public double evaluate(double x) {
		return slope * x + intercept;
	}

	/** The x at which the line has the value y. */
	public double evaluateInverse(double y) {
		return (y - intercept) / slope;
	}
}
