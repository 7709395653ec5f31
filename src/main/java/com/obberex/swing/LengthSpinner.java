package com.obberex.swing;

import com.obberex.math.Length;

import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

/**
 * A spinner of Lengths in one unit, from zero to a maximum. Its value is a Length.
 */
public class LengthSpinner extends JSpinner {

	/**
	 * @param value the starting value, in the given unit.
	 * @param maximum the largest value, in the given unit.
	 * @param fractionDigits the digits shown after the decimal point; the arrows step by one unit of
	 * the last digit shown.
	 * @param unit the unit of the values, such as Length.INCH.
	 * @param format the format of the text, or null for one with fractionDigits digits.
	 */
	public LengthSpinner(double value, double maximum, int fractionDigits, int unit, DecimalFormat format) {
		super(new LengthModel(value, maximum, Math.pow(10, -fractionDigits), unit));
		if(format==null) {
			format = new DecimalFormat();
			format.setMinimumFractionDigits(fractionDigits);
			format.setMaximumFractionDigits(fractionDigits);
		}
		final DecimalFormat f = format;
		final int u = unit;
		JFormattedTextField field = ((JSpinner.DefaultEditor)getEditor()).getTextField();
		DefaultFormatter formatter = new DefaultFormatter() {
			public Object stringToValue(String s) throws ParseException {
				return new Length(f.parse(s.trim()).doubleValue(), u);
			}

			public String valueToString(Object v) {
				if(v==null) return "";
				return f.format(((Length)v).getValue(u));
			}
		};
		formatter.setOverwriteMode(false);
		field.setFormatterFactory(new DefaultFormatterFactory(formatter));
		field.setEditable(true);
		field.setValue(getValue());
	}

	static class LengthModel extends AbstractSpinnerModel {
		double value, maximum, step;
		int unit;

		LengthModel(double value, double maximum, double step, int unit) {
			this.value = value;
			this.maximum = maximum;
			this.step = step;
			this.unit = unit;
		}

		public Object getValue() {
			return new Length(value, unit);
		}

		public void setValue(Object obj) {
			double v = ((Length)obj).getValue(unit);
			if(v < 0 || v > maximum)
				throw new IllegalArgumentException("the value (" + v + ") must be between 0 and " + maximum);
			if(v==value) return;
			value = v;
			fireStateChanged();
		}

		public Object getNextValue() {
			if(value + step > maximum + step / 2) return null;
			return new Length(Math.min(maximum, value + step), unit);
		}

		public Object getPreviousValue() {
			if(value - step < -step / 2) return null;
			return new Length(Math.max(0, value - step), unit);
		}
	}
}
