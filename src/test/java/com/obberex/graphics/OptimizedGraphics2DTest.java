/*
 * Checks that OptimizedGraphics2D leaves out fills outside the clip or in a fully transparent
 * colour, and that one built with 0 records the outside fill.
 */
package com.obberex.graphics;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

public class OptimizedGraphics2DTest {

	@Test
	public void paintingThatCannotShowIsLeftOut() {
		GraphicsWriter w = new GraphicsWriter(false);
		OptimizedGraphics2D g = new OptimizedGraphics2D(w);
		g.setClip(0, 0, 10, 10);
		g.setColor(Color.red);
		g.fillRect(20, 20, 5, 5);
		g.fillRect(5, 5, 5, 5);
		g.setColor(new Color(0, 0, 0, 0));
		g.fillRect(5, 5, 5, 5);
		assertEquals(1, w.getInstructions(false).length);
		OptimizedGraphics2D all = new OptimizedGraphics2D(w, 0);
		all.setClip(0, 0, 10, 10);
		all.fillRect(20, 20, 5, 5);
		// The same writer is shared, so its count goes from 1 to 2.
		assertEquals(2, w.getInstructions(false).length);
	}
}
