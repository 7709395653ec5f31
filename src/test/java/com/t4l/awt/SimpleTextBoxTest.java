/*
 * Checks that a SimpleTextBox wraps at a narrower width and draws only inside the bounds it is
 * given.
 */
package com.t4l.awt;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class SimpleTextBoxTest {

	@Test
	public void textWrapsAtTheWidthAndIsDrawnInItsBounds() {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		SimpleTextBox box = new SimpleTextBox("SansSerif", 12, "one two three four five six", Color.black, true);
		float w = box.getWidth(g);
		// At a third of the one-line width the six words need more than two lines, so the height
		// must exceed two single-line heights.
		assertTrue(box.getHeight(g, w / 3) > 2 * box.getHeight(g));
		BufferedImage bi = new BufferedImage(200, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		box.setAlignment(0);
		// The bounds cover only the right half of the 200-wide image, so any painted pixel left of
		// x 100 means text was drawn outside the box.
		box.setBounds(100, 0, 100, 60);
		box.draw(g2, false, false);
		boolean left = false, right = false;
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 60; y++) {
				if (bi.getRGB(x, y) != 0) {
					if (x < 100) left = true;
					else right = true;
				}
			}
		}
		assertTrue(right && !left);
	}
}
