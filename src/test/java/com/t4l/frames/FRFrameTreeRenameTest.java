/*
 * Renames the first row of the frame list, then undoes and redoes the rename, each step through
 * FRWindowDocumentTest.edit. After each step it records the row's name and width together with the
 * width its renderer asks for, and also the timeline's painted pixels. The long name must get a
 * row as wide as it needs and must change the timeline. Undo must restore both records of the
 * short name, and Redo both records of the long one. The window sits in a static field that the
 * helpers read, so it is built before they run.
 */
package com.t4l.frames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.Test;

/**
 * A frame renamed in the frame list shows its whole name at once there and in the timeline, also
 * after Undo and Redo.
 */
public class FRFrameTreeRenameTest {
	/**
	 * Shared by the helpers; built on the event thread at the start of the test.
	 */
	static FRWindow w;

	/** The width of the first row and the width its name needs, as "row/needed". */
	static String widths() throws Exception {
		final String[] s = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Object v = w.frameTree.getPathForRow(0).getLastPathComponent();
				// The renderer is asked for row 0's value as a leaf that is neither selected,
				// expanded nor focused.
				Component c = w.frameTree.getCellRenderer().getTreeCellRendererComponent(w.frameTree, v, false, false, true, 0, false);
				// The result has the form "name row/needed", with the name first.
				s[0] = v + " " + w.frameTree.getRowBounds(0).width + "/" + c.getPreferredSize().width;
			}
		});
		return s[0];
	}

	/** The pixels of the timeline as it paints now. */
	static int[] timeline() throws Exception {
		final int[][] p = new int[1][];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A fixed 400 by 120 size makes every paint cover the same area, so the pixel
				// arrays can be compared element by element.
				w.timeline.setSize(400, 120);
				BufferedImage bi = new BufferedImage(400, 120, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = bi.createGraphics();
				w.timeline.paint(g);
				g.dispose();
				p[0] = bi.getRGB(0, 0, 400, 120, null, 0, 400);
			}
		});
		return p[0];
	}

	static void edit(final String step) throws Exception {
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				// "undo" and "redo" are commands; any other text becomes the new name of the first
				// row.
				if (step.equals("undo")) w.actionManager.undo();
				else if (step.equals("redo")) w.actionManager.redo();
				else w.frameTree.setName((TreeNode) w.frameTree.getPathForRow(0).getLastPathComponent(), step, null);
			}
		});
	}

	@Test
	public void aRenamedFrameShowsItsWholeNameAtOnce() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w = new FRWindow();
			}
		});
		edit("grad");
		String grad = widths();
		int[] gradRow = timeline();
		edit("gradient picture frame");
		String gradient = widths();
		int[] gradientRow = timeline();
		// The text after the last space is taken, so a name with spaces such as "gradient picture
		// frame" still splits into row width and needed width.
		String[] n = gradient.substring(gradient.lastIndexOf(' ') + 1).split("/");
		assertEquals(n[1], n[0]);
		// The longer name changes what the timeline paints.
		assertFalse(Arrays.equals(gradRow, gradientRow));
		edit("undo");
		assertEquals(grad, widths());
		assertArrayEquals(gradRow, timeline());
		edit("redo");
		assertEquals(gradient, widths());
		assertArrayEquals(gradientRow, timeline());
	}
}
