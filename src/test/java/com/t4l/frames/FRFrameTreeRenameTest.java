package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import java.awt.Component;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.Test;

/** A frame renamed in the frame list shows its whole name at once, also after Undo and Redo. */
public class FRFrameTreeRenameTest {
	static FRWindow w;

	/** The width of the first row and the width its name needs, as "row/needed". */
	static String widths() throws Exception {
		final String[] s = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Object v = w.frameTree.getPathForRow(0).getLastPathComponent();
				Component c = w.frameTree.getCellRenderer().getTreeCellRendererComponent(w.frameTree, v, false, false, true, 0, false);
				s[0] = v + " " + w.frameTree.getRowBounds(0).width + "/" + c.getPreferredSize().width;
			}
		});
		return s[0];
	}

	static void edit(final String step) throws Exception {
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				if (step.equals("undo")) w.actionManager.undo();
				else if (step.equals("redo")) w.actionManager.redo();
				else w.frameTree.setName((TreeNode) w.frameTree.getPathForRow(0).getLastPathComponent(), step, null);
			}
		});
	}

	@Test
	public void aRenamedRowTakesTheWidthOfItsName() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w = new FRWindow();
			}
		});
		edit("grad");
		String grad = widths();
		edit("gradient picture frame");
		String gradient = widths();
		String[] n = gradient.substring(gradient.lastIndexOf(' ') + 1).split("/");
		assertEquals(n[1], n[0]);
		edit("undo");
		assertEquals(grad, widths());
		edit("redo");
		assertEquals(gradient, widths());
	}
}
