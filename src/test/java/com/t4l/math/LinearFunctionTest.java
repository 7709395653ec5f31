package com.t4l.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearFunctionTest {

	@Test
	public void playbackTimeFollowsTheLineBothWays() {
		LinearFunction f = new LinearFunction(1000, 2, 2000, 3);
		assertEquals(2.5, f.evaluate(1500), 1e-9);
		assertEquals(1500, f.evaluateInverse(2.5), 1e-9);
	}

	@Test
	public void rulerLabelsUseFractions() {
		assertEquals("1 1/2", Fraction.expressWithFraction(1.5));
		assertEquals("3/16", Fraction.expressWithFraction(0.1875));
		assertEquals("-2", Fraction.expressWithFraction(-2));
		assertEquals("0.3", Fraction.expressWithFraction(0.3));
	}
}
