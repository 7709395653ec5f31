/*
 * Checks how a LengthSpinner holding lengths in inches steps its value and keeps it within its
 * bounds.
 */
package com.obberex.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obberex.math.Length;

import javax.swing.SpinnerModel;

import org.junit.Test;

public class LengthSpinnerTest {

	@Test
	public void stepsByTheLastDigitWithinZeroAndTheMaximum() {
		LengthSpinner spinner = new LengthSpinner(0.5, 2, 2, Length.INCH, null);
		assertEquals(0.5, ((Length) spinner.getValue()).getValue(Length.INCH), 1e-9);
		SpinnerModel model = spinner.getModel();
		// From 0.5 the next value is 0.51, one hundredth of an inch up.
		assertEquals(0.51, ((Length) model.getNextValue()).getValue(Length.INCH), 1e-9);

		spinner.setValue(new Length(2, Length.INCH));
		// At the maximum of 2 in there is no next value, and at 0 there is no previous one.
		assertNull(model.getNextValue());
		spinner.setValue(new Length(0, Length.INCH));
		assertNull(model.getPreviousValue());
		try {
			// Setting 3 in must throw. The catch checks that the spinner kept its earlier 0, and
			// reaching the line after the try means the value was accepted.
			spinner.setValue(new Length(3, Length.INCH));
		} catch(IllegalArgumentException e) {
			assertEquals(0, ((Length) spinner.getValue()).getValue(Length.INCH), 1e-9);
			return;
		}
		throw new AssertionError("a value past the maximum was accepted");
	}
}
