package com.t4l.frames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The timeline row of a renamed frame shows its new name at once, also after Undo and Redo. */
public class FRWindowTimelineRenameTest {

	/** The pixels of the timeline as it paints now. */
	static int[] timeline() throws Exception {
		final int[][] p = new int[1][];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FRTimeline t = FRFrameTreeRenameTest.w.timeline;
				t.setSize(400, 120);
				BufferedImage bi = new BufferedImage(400, 120, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				t.paint(g);
				g.dispose();
				p[0] = bi.getRGB(0, 0, 400, 120, null, 0, 400);
			}
		});
		return p[0];
	}

	@Test
	public void theRowShowsTheNewName() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				FRFrameTreeRenameTest.w = new FRWindow();
			}
		});
		FRFrameTreeRenameTest.edit("grad");
		int[] grad = timeline();
		FRFrameTreeRenameTest.edit("gradient picture frame");
		int[] gradient = timeline();
		assertFalse(Arrays.equals(grad, gradient));
		FRFrameTreeRenameTest.edit("undo");
		assertArrayEquals(grad, timeline());
		FRFrameTreeRenameTest.edit("redo");
		assertArrayEquals(gradient, timeline());
	}
}
