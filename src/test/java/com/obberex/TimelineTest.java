/*
 * Checks that Timeline clamps its playhead index, notifies listeners only on a real change, and
 * shows the index with 100 in the linked label.
 */
package com.obberex;

import static org.junit.Assert.assertEquals;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class TimelineTest {

	@Test
	public void movingThePlayheadTellsListenersAndTheIndicator() {
		Timeline timeline = new Timeline(1, 100, 5, 25, 25);
		JLabel label = new JLabel();
		timeline.setTimeIndicator(label);
		assertEquals("1 / 100", label.getText());
		final int[] changes = new int[1];
		timeline.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				changes[0]++;
			}
		});
		timeline.setIndex(40);
		timeline.setIndex(40);
		// The repeated setIndex(40) changes nothing, so one notification.
		assertEquals(1, changes[0]);
		assertEquals("40 / 100", label.getText());
		timeline.setIndex(250);
		assertEquals(100, timeline.getIndex());
		timeline.setIndex(-3);
		assertEquals(0, timeline.getIndex());
		// Clamping to 100 and to 0 each count as a change, three in all.
		assertEquals(3, changes[0]);
	}
}
