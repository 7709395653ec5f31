package com.t4l.spell;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpellCheckSummaryTest {

	@Test
	public void oneCancelledCheckCancelsTheWholeRun() {
		SpellCheckSummary overall = new SpellCheckSummary();
		SpellCheckSummary first = new SpellCheckSummary();
		first.misspellings = 2;
		first.replacements = 1;
		overall.addValues(first);
		assertEquals(SpellCheckSummary.STATUS_COMPLETE, overall.getStatus());

		SpellCheckSummary cancelled = new SpellCheckSummary();
		cancelled.status = SpellCheckSummary.STATUS_CANCELLED;
		overall.addValues(cancelled);
		overall.addValues(new SpellCheckSummary());
		assertEquals(SpellCheckSummary.STATUS_CANCELLED, overall.getStatus());
		assertEquals(2, overall.misspellings);
		assertEquals(1, overall.replacements);
	}
}
