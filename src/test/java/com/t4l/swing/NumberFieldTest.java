package com.t4l.swing;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.junit.Test;

public class NumberFieldTest {

	@Test
	public void committingTypedTextClampsItAndTellsTheListenersOnce() {
		FloatTextField field = new FloatTextField(5, 0, 100);
		final int[] calls = new int[1];
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calls[0]++;
			}
		});
		field.setText("150");
		field.postActionEvent();
		assertEquals(100f, field.getFloat(), 0);
		assertEquals("100.0", field.getText());
		assertEquals(1, calls[0]);
	}

	@Test
	public void spinnerArrowsStopAtTheBounds() {
		BoundedSpinnerNumberModel model = new BoundedSpinnerNumberModel(9.5, 0, 10, 1);
		assertEquals(10.0, ((Number) model.getNextValue()).doubleValue(), 0);
		model.setValue(new Double(0.5));
		assertEquals(0.0, ((Number) model.getPreviousValue()).doubleValue(), 0);
		assertEquals(1.5, ((Number) model.getNextValue()).doubleValue(), 0);
	}
}
