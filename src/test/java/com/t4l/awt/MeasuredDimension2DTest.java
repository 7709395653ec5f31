/*
 * Checks unit conversion, reading units back from their English name, and rounding to a fixed
 * number of decimal places.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;

import com.t4l.math.UnitConversion;

import org.junit.Test;

public class MeasuredDimension2DTest {

	@Test
	public void changingUnitsConvertsTheSize() {
		MeasuredDimension2D d = new MeasuredDimension2D(144, 72, UnitConversion.PIXELS);
		// 144 pixels at 72 per inch is 2 inches; in centimeters that is 2 * 2.54 = 5.08.
		d.setUnits(UnitConversion.INCHES, 72);
		assertEquals(2, d.getWidth(), 1e-9);
		d.setUnits(UnitConversion.CENTIMETERS, 72);
		assertEquals(5.08, d.getWidth(), 1e-9);
		MeasuredDimension2D read = new MeasuredDimension2D(1, 2, UnitConversion.english.getUnitsName(UnitConversion.CENTIMETERS));
		assertEquals(UnitConversion.CENTIMETERS, read.getUnits());
	}

	@Test
	public void roundedTextDropsTrailingZeros() {
		// 2.5004 to 3 places is 2.500, written as 2.5; 2.9999 rounds up to 3.000, written as 3.
		assertEquals("2.5", MeasuredDimension2D.roundString(2.5004, 3));
		assertEquals("3", MeasuredDimension2D.roundString(2.9999, 3));
		assertEquals(2.675, MeasuredDimension2D.round(2.6749999, 3), 0);
	}
}
