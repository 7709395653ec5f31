/*
 * Checks how feedback monitors pass progress and cancellation to a parent: a
 * PartialFeedbackMonitor maps its own range onto a slice of the parent, and a
 * CancellationProxyFeedbackMonitor mirrors the parent's done state while its cancel reaches the
 * parent, whose cancel listeners hear of it once.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.Test;

public class FeedbackMonitorTest {

	@Test
	public void partialMonitorReportsIntoItsSliceOfTheParent() {
		SimpleFeedbackMonitor parent = new SimpleFeedbackMonitor();
		parent.setMaximum(300);
		parent.setProgress(200);
		// The part covers parent units 200 to 300, so its 5 of 10 maps to 200 + 5/10 × 100 = 250.
		PartialFeedbackMonitor part = new PartialFeedbackMonitor(parent, parent.getProgress(), 100);
		part.setMaximum(10);
		part.setProgress(5);
		assertEquals(250, parent.getProgress());
		part.setNote("page 3");
		assertEquals("page 3", parent.getNote());

		part.cancel();
		assertTrue(parent.isCancelled());
		// Cancelling also counts as done for the parent.
		assertTrue(parent.isDone());
	}

	@Test
	public void cancelTellsListenersOnceAndProxiesFollowTheirParent() {
		SimpleFeedbackMonitor parent = new SimpleFeedbackMonitor();
		CancellationProxyFeedbackMonitor proxy = new CancellationProxyFeedbackMonitor(parent);
		final int[] calls = new int[1];
		parent.addCancelListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				calls[0]++;
			}
		});
		assertFalse(proxy.isDone());
		parent.finish();
		assertTrue(proxy.isDone());
		assertFalse(proxy.isCancelled());

		proxy.cancel();
		// The second cancel must not notify the listeners again.
		proxy.cancel();
		assertTrue(parent.isCancelled());
		assertEquals(1, calls[0]);
	}
}
