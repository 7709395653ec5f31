package com.t4l.awt;

import java.awt.geom.Dimension2D;
import java.io.Serializable;
import java.math.BigDecimal;

import com.t4l.math.UnitConversion;

/** A width and height in units of UnitConversion. */
public class MeasuredDimension2D extends Dimension2D implements Serializable {
	private static final long serialVersionUID = 1L;

	double width, height;
	int units;

	public MeasuredDimension2D(double width, double height, int units) {
		this.width = width;
		this.height = height;
		this.units = units;
	}

	/** The units are given by name, as UnitConversion.english writes them. */
	public MeasuredDimension2D(double width, double height, String units) {
		this(width, height, UnitConversion.getUnits(units));
		if (this.units < 0) throw new IllegalArgumentException("Unrecognized units: \"" + units + "\"");
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setWidth(double w) {
		width = w;
	}

	public void setHeight(double h) {
		height = h;
	}

	public void setSize(double w, double h) {
		width = w;
		height = h;
	}

	public int getUnits() {
		return units;
	}

	/** Converts the width and height into the new units, at dpi pixels per inch. */
	public void setUnits(int newUnits, double dpi) {
		width = UnitConversion.convert(width, units, newUnits, dpi);
		height = UnitConversion.convert(height, units, newUnits, dpi);
		units = newUnits;
	}

	public Object clone() {
		return new MeasuredDimension2D(width, height, units);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MeasuredDimension2D)) return false;
		MeasuredDimension2D d = (MeasuredDimension2D) obj;
		return d.width == width && d.height == height && d.units == units;
	}

	public int hashCode() {
		return (int) (width * 31 + height) + units;
	}

	public String toString() {
		return "MeasuredDimension2D[" + width + "x" + height + " " + UnitConversion.english.getUnitsName(units) + "]";
	}

	/** d rounded to the given number of digits after the point. */
	public static double round(double d, int digits) {
		if (Double.isNaN(d) || Double.isInfinite(d)) return d;
		return BigDecimal.valueOf(d).setScale(digits, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** d rounded as round() does, written without trailing zeros ("2.5", "3"). */
	public static String roundString(double d, int digits) {
		if (Double.isNaN(d) || Double.isInfinite(d)) return Double.toString(d);
		BigDecimal b = BigDecimal.valueOf(d).setScale(digits, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
		if (b.scale() < 0) b = b.setScale(0);
		return b.toPlainString();
	}
}
