package com.t4l.math;

import java.util.Locale;

/**
 * Lengths in the units the program measures with: 0 pixels, 1 inches, 2 centimeters, 3 points
 * and 6 percent (which is left in pixels; the caller relates it to a size). Pixels become other
 * units through a resolution in pixels per inch.
 */
public class UnitConversion {
	public static final int PIXELS = 0, INCHES = 1, CENTIMETERS = 2, POINTS = 3, PERCENT = 6;

	/** The names used in files. */
	public static UnitConversion english = new UnitConversion(Locale.US);
	/** The names shown to the user. */
	public static UnitConversion global = new UnitConversion(Locale.getDefault());

	static final String[] NAMES = { "pixels", "inches", "centimeters", "points", null, null, "percent" };
	static final String[] ABBREVIATIONS = { "px", "in", "cm", "pt", null, null, "%" };

	final Locale locale;

	public UnitConversion(Locale locale) {
		this.locale = locale;
	}

	public static boolean isUnitSupported(int units) {
		return units >= 0 && units < NAMES.length && NAMES[units] != null;
	}

	/** The name of the units; outside the United States, "centimetres". */
	public String getUnitsName(int units) {
		check(units);
		if (units == CENTIMETERS && !"US".equals(locale.getCountry())) return "centimetres";
		return NAMES[units];
	}

	public String getAbbreviatedUnitsName(int units) {
		check(units);
		return ABBREVIATIONS[units];
	}

	/** The units named (as getUnitsName writes them, or abbreviated), or -1. */
	public static int getUnits(String name) {
		name = name.trim().toLowerCase();
		if (name.equals("centimetres")) return CENTIMETERS;
		for (int i = 0; i < NAMES.length; i++) {
			if (name.equals(NAMES[i]) || name.equals(ABBREVIATIONS[i])) return i;
		}
		return -1;
	}

	private static void check(int units) {
		if (!isUnitSupported(units)) throw new IllegalArgumentException("Unsupported units: " + units);
	}

	/** How many pixels one of the units is, at dpi pixels per inch. */
	static double pixelsPer(int units, double dpi) {
		check(units);
		switch (units) {
		case INCHES:
			return dpi;
		case CENTIMETERS:
			return dpi / 2.54;
		case POINTS:
			return dpi / 72;
		default:
			return 1;
		}
	}

	public static double convert(double value, int fromUnits, int toUnits, double dpi) {
		return value * pixelsPer(fromUnits, dpi) / pixelsPer(toUnits, dpi);
	}
}
