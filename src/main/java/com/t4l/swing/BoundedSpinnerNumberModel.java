package com.t4l.swing;

import javax.swing.SpinnerNumberModel;

/**
 * A number model whose arrows stop at the bounds: a step past the maximum gives the maximum
 * (instead of no step at all), and a step below the minimum gives the minimum.
 */
public class BoundedSpinnerNumberModel extends SpinnerNumberModel {

	public BoundedSpinnerNumberModel(double value, double minimum, double maximum, double stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	public Object getNextValue() {
		return step(+1);
	}

	public Object getPreviousValue() {
		return step(-1);
	}

	private Object step(int direction) {
		double v = getNumber().doubleValue() + direction * getStepSize().doubleValue();
		double min = ((Number) getMinimum()).doubleValue();
		double max = ((Number) getMaximum()).doubleValue();
		return new Double(Math.max(min, Math.min(max, v)));
	}
}
