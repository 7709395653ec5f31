/*
 * Checks that Guides survives a round trip through its text form, and that a guide search returns
 * the nearest guide's index, or -1 when none is within tolerance.
 */
package com.t4l.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuidesTest {

	@Test
	public void textFormReadsBackGuidesSwitchesAndGrid() {
		Guides g = new Guides();
		g.addHorizontalGuide(12.5);
		g.addVerticalGuide(30);
		g.addVerticalGuide(5);
		g.setLocked(true);
		// The grid reads back 36 wide, which is 0.5 times the 72 passed with it.
		g.setGrid(new MeasuredDimension2D(0.5, 1, 1), 72);
		g.setGridSnapOn(true);
		Guides g2 = new Guides(g.toString());
		assertEquals(g.toString(), g2.toString());
		assertTrue(g2.areLocked() && g2.isGridSnapOn());
		assertEquals(36, g2.getGrid().getWidth(), 1e-9);
		// 5 is the minimum vertical guide even though it was added after 30.
		assertEquals(5, g2.getMinVerticalGuide(), 0);
	}

	@Test
	public void theNearestGuideWithinTheToleranceIsFound() {
		Guides g = new Guides();
		g.addHorizontalGuide(10);
		g.addHorizontalGuide(14);
		// 13 is 1 from 14 and 3 from 10, so index 1, the guide at 14, wins; 30 is 16 from the
		// nearest guide, beyond the tolerance of 6.
		assertEquals(1, g.getHorizontalGuideCloseTo(13, 6));
		assertEquals(-1, g.getHorizontalGuideCloseTo(30, 6));
	}
}
