/*
 * Paints transitions between a red and a blue 100 x 10 image and samples pixels to see which image
 * shows where. One test paints through TransitionManager.paintTransition, another through a
 * BasicTransitionAnimation named by string keys. The last checks that a page transition given a
 * duration of 2000 becomes a PdfTransition whose duration reads 2.
 */
package com.t4l.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import com.lowagie.text.pdf.PdfTransition;

public class BricTransitionRendererTest {

	@Test
	public void aWipeShowsTheNewImageUpToTheProgress() {
		BufferedImage from = filled(Color.red), to = filled(Color.blue);
		BufferedImage out = new BufferedImage(100, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		// The option is looked up by its resource key.
		TransitionOption right = new TransitionOption(null, "bricTransitions.options.right");
		TransitionManager.paintTransition(g, from, to, BricTransitionRenderer.WIPE, right, 0.5f, true);
		g.dispose();
		// At progress 0.5 the wipe is expected to show the new blue image at x 20 and the old red
		// image at x 80.
		assertEquals(Color.blue.getRGB(), out.getRGB(20, 5));
		assertEquals(Color.red.getRGB(), out.getRGB(80, 5));
	}

	/** The transition and option that com.t4l.qt.Test asks for by name. */
	@Test
	public void collapseFoldsTheOldImageTowardTheLeft() {
		BasicTransitionAnimation animation = new BasicTransitionAnimation(filled(Color.red), filled(Color.blue),
				"bricTransitions.collapse", "optionLeft", 1, 3);
		BufferedImage out = new BufferedImage(100, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		// After painting, the old red image is expected left of the middle at x 40 and the new
		// blue image right of it at x 60.
		animation.paint(g, 1);
		g.dispose();
		assertEquals(Color.red.getRGB(), out.getRGB(40, 5));
		assertEquals(Color.blue.getRGB(), out.getRGB(60, 5));
	}

	@Test
	public void pageTransitionsBecomePdfTransitionsOfWholeSeconds() {
		// The 2000 given here comes back as 2 whole seconds from getDuration.
		PdfTransition t = (PdfTransition) PageTransition.get(PageTransition.PAGE_XTION_TYPE_PDF, BricTransitionRenderer.BLEND, null, 2000);
		assertNotNull(t);
		assertEquals(2, t.getDuration());
	}

	/**
	 * Each filled image matches the 100 x 10 output, so sampled coordinates line up across all
	 * three images.
	 */
	private static BufferedImage filled(Color c) {
		BufferedImage bi = new BufferedImage(100, 10, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 100, 10);
		g.dispose();
		return bi;
	}
}
