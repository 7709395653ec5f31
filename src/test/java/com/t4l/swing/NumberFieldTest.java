/*
 * Checks the numeric input components: FloatTextField and IntegerTextField clamp committed text to
 * their range and rewrite the text, the down arrow steps a float field across zero,
 * BoundedSpinnerNumberModel stops its steps at the bounds, and IntegerPanel and FloatPanel fire
 * one change event for each set.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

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
		// 150 is above the maximum of 100; posting the action commits the text, clamps it, and the
		// field then shows the clamped value in float form.
		field.setText("150");
		field.postActionEvent();
		assertEquals(100f, field.getFloat(), 0);
		assertEquals("100.0", field.getText());
		// The clamp must not fire a second action event.
		assertEquals(1, calls[0]);
	}

	@Test
	public void spinnerArrowsStopAtTheBounds() {
		BoundedSpinnerNumberModel model = new BoundedSpinnerNumberModel(9.5, 0, 10, 1);
		// From 9.5 a step of 1 would give 10.5, so the next value is held at the maximum 10.
		assertEquals(10.0, ((Number) model.getNextValue()).doubleValue(), 0);
		model.setValue(new Double(0.5));
		// From 0.5 the previous value, 0.5 - 1 = -0.5, is held at the minimum 0, while the next
		// value is an ordinary step to 1.5.
		assertEquals(0.0, ((Number) model.getPreviousValue()).doubleValue(), 0);
		assertEquals(1.5, ((Number) model.getNextValue()).doubleValue(), 0);
	}

	@Test
	public void theDownArrowGoesBelowZeroWhenTheMinimumIsNegative() {
		FloatTextField field = new FloatTextField(5, -10, 10);
		field.setStepSize(1);
		field.setFloat(0.5f);
		final int[] calls = new int[1];
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calls[0]++;
			}
		});
		// The key event goes straight to the field's key listeners instead of through the event
		// queue, so the step happens on this thread.
		KeyEvent down = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		KeyListener[] keyListeners = field.getKeyListeners();
		for (int a = 0; a < keyListeners.length; a++)
			keyListeners[a].keyPressed(down);
		// 0.5 minus the step of 1 gives -0.5, inside the minimum of -10, so it is kept with its
		// sign in the text.
		assertEquals(-0.5f, field.getFloat(), 0);
		assertEquals("-0.5", field.getText());
		assertEquals(1, calls[0]);
	}

	@Test
	public void committingTooLargeAWholeNumberShowsTheMaximum() {
		IntegerTextField field = new IntegerTextField(0, 100);
		// The value already sits at the maximum, so committing 150 leaves the value unchanged yet
		// must still rewrite the text back to 100.
		field.setInt(100);
		field.setText("150");
		field.postActionEvent();
		assertEquals(100, field.getInt());
		assertEquals("100", field.getText());
	}

	@Test
	public void settingASpinnerPanelsValueTellsTheListenersOnce() {
		IntegerPanel panel = new IntegerPanel(0, 10, 5, 1);
		final int[] calls = new int[1];
		panel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				calls[0]++;
			}
		});
		// Setting the value directly fires exactly one change event.
		panel.setInt(7);
		assertEquals(7, panel.getInt());
		assertEquals(1, calls[0]);
	}

	@Test
	public void aDecimalPanelShowsASpinnerAndTellsItsListenersOnce() {
		FloatPanel panel = new FloatPanel(6, 0.1f, 100f);
		// The first child of a FloatPanel is its spinner.
		assertTrue(panel.getComponent(0) instanceof JSpinner);
		final int[] calls = new int[1];
		panel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				calls[0]++;
			}
		});
		panel.setFloat(7f);
		assertEquals(7f, panel.getFloat(), 0);
		assertEquals(1, calls[0]);
	}
}
