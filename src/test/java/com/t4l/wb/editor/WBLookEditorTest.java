/*
 * Checks the Look list of a picture's options in two ways. The first test builds a frame holding
 * one picture, selects it, takes the WBLookEditor from the inspector and checks that the 18 cells
 * render with pairwise different pixels and that picking each one gives the picture a look in use.
 * The second renders cells with a LookRenderer directly and checks that drawing an edge look
 * leaves the next cell's pixels unchanged. cell renders one cell and returns its icon's pixels, so
 * it depends on the renderer giving a JLabel with an ImageIcon over a BufferedImage.
 */
package com.t4l.wb.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.editor.LookEditor;
import com.t4l.raster.looks.Look;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The Look list of a picture's options: each cell shows its own look, and a pick draws it. */
public class WBLookEditorTest {
	/**
	 * Static fields set inside the first edit block and used after it returns.
	 */
	static WebBlenderFrame frame;
	static VisualImage picture;
	static WBLookEditor editor;

	/**
	 * Renders the value as row 0, neither selected nor focused, and returns the icon's pixels row
	 * by row as ARGB ints.
	 */
	static int[] cell(ListCellRenderer r, JList list, Object look) {
		JLabel label = (JLabel) r.getListCellRendererComponent(list, look, 0, false, false);
		BufferedImage bi = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	static void edit(Runnable r) throws Exception {
		// Runs r on the event thread, then waits 20 ms at a time with no limit for the action
		// manager to finish; the test's timeout bounds the wait.
		SwingUtilities.invokeAndWait(r);
		while (frame.getActionManager().getPendingActionCount() > 0) Thread.sleep(20);
		// Empty runnable so events posted by the actions run before edit returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test(timeout = 60000)
	public void eachCellShowsItsOwnLookAndAPickDrawsIt() throws Exception {
		// Loads WebBlender so its static setup runs before the frame is made.
		Class.forName("com.t4l.wb.WebBlender");
		edit(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
				picture = new VisualImage(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), false);
				picture.setBounds(new Rectangle2D.Double(100, 100, 80, 60));
				page.add(picture, false);
				pages.add(page);
				frame = new WebBlenderFrame();
				frame.loadDocument(pages, null);
				frame.getSelectionModel().setSelection(new DocumentNode[] { picture });
				// Selecting the picture is what gives the inspector a look editor, and the first
				// WBLookEditor found is used.
				editor = (WBLookEditor) frame.getInspector().getEditorInspectorSheet().getEditors(WBLookEditor.class)[0];
			}
		});
		JList list = editor.list;
		assertEquals(18, list.getModel().getSize());
		int[][] cells = new int[18][];
		for (int i = 0; i < 18; i++) {
			cells[i] = cell(list.getCellRenderer(), list, list.getModel().getElementAt(i));
			// Each pair of cells is compared once, j below i, and a failure names both indices.
			for (int j = 0; j < i; j++)
				assertFalse(j + " " + i, Arrays.equals(cells[i], cells[j]));
		}
		for (int i = 0; i < 18; i++) {
			final int pick = i;
			edit(new Runnable() {
				public void run() {
					editor.list.setSelectedIndex(pick);
				}
			});
			// The picture's look for MOUSE_NULL must be in use over the picture's own bounds after
			// each pick.
			assertTrue(picture.getLook(VisualMember.MOUSE_NULL).isUsed(picture.getBounds()));
			assertEquals(i, list.getSelectedIndex());
		}
	}

	/** A look with an edge, drawn in the list, leaves the sample picture of the next cells as it was. */
	@Test
	public void anEdgeCellLeavesTheSamplePictureAsItWas() throws Exception {
		// Renderer built with 50 and not tied to any frame.
		ListCellRenderer r = new LookEditor.LookRenderer(50);
		JList list = new JList();
		int[] before = cell(r, list, new Look(Look.class.getResource("resources/look_01.xml")));
		cell(r, list, new Look(Look.class.getResource("resources/look_14.xml")));
		// Rendering look_01, then look_14, then look_01 again must give the same pixels both times
		// look_01 is drawn.
		assertArrayEquals(before, cell(r, list, new Look(Look.class.getResource("resources/look_01.xml"))));
	}
}
