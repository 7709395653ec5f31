package com.obberex.math;

/** A length: a value in a unit, readable in any unit. */
public class Length {
	public static final int INCH = 0, CENTIMETER = 1, POINT = 2;
	/** How many inches one of each unit is. */
	static final double[] INCHES = { 1, 1 / 2.54, 1 / 72.0 };

	final double value;
	final int unit;

	public Length(double value, int unit) {
		if (unit < 0 || unit >= INCHES.length) throw new IllegalArgumentException("Unknown unit: " + unit);
		this.value = value;
		this.unit = unit;
	}

	public double getValue(int unit) {
		return value * INCHES[this.unit] / INCHES[unit];
	}

	public boolean equals(Object obj) {
		return obj instanceof Length && Math.abs(((Length) obj).getValue(INCH) - getValue(INCH)) < 1e-9;
	}

	public int hashCode() {
		return (int) Math.round(getValue(POINT) * 1000);
	}
}
