/*
 * Opens a second frame on the two-page site of WebBlenderFrameTest and shares it with every test,
 * checking the page list, master pages, page fill, copy and paste with undo and redo, the look
 * list and single-page image export. edt runs code on the event thread and waits; perform runs an
 * action as its menu item would, then settle waits for the action manager's pending actions and
 * flushes the event queue. select sets the selection and pauses, and shown paints the canvas panel
 * off screen and counts pixels of one colour. Tests that add nodes or change page values remove or
 * reset them in finally blocks.
 */
package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.action.ActionManager;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.looks.Look;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetLookAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page list, master pages, the page fill, pasting and the looks of the web-site program's
 * window, on the two-page site of WebBlenderFrameTest.
 */
public class WebBlenderPagesTest {
	/**
	 * Frame opened once in openATwoPageSite and shared by all tests here.
	 */
	static WebBlenderFrame frame;

	@BeforeClass
	public static void openATwoPageSite() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		edt(new Runnable() {
			public void run() {
				frame = new WebBlenderFrame();
				// Loads a fresh copy of WebBlenderFrameTest's site, so page one reads "Welcome to
				// page one".
				frame.loadDocument(WebBlenderFrameTest.site(), null);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs the window's action as its menu item does, and waits until the action manager is done. */
	static void perform(final AbstractAction a) throws Exception {
		edt(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(a, 0, null));
			}
		});
		settle();
	}

	/**
	 * Waits up to 10 seconds, 100 ms at a time, for pending actions, then 300 ms more.
	 */
	static void settle() throws Exception {
		ActionManager m = frame.getActionManager();
		for (int i = 0; i < 100 && m.getPendingActionCount() > 0; i++)
			Thread.sleep(100);
		Thread.sleep(300);
		// invokeAndWait returns only after the queue reaches this empty runnable, so every event
		// posted before it has run.
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	static void select(final DocumentNode[] nodes) throws Exception {
		edt(new Runnable() {
			public void run() {
				frame.getSelectionModel().setSelection(nodes);
			}
		});
		// Fixed 300 ms pause for the views to follow the new selection.
		Thread.sleep(300);
	}

	/** The showing components of that type inside c. */
	static Vector all(Component c, Class type, Vector v) {
		// Adds c only if it is of the type and showing, but recurses into every child either way.
		if (type.isInstance(c) && c.isShowing())
			v.add(c);
		Component[] k = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int a = 0; a < k.length; a++)
			all(k[a], type, v);
		return v;
	}

	/** How many pixels of that colour the canvas panel shows. */
	static int shown(final Color color) throws Exception {
		final int[] n = new int[1];
		edt(new Runnable() {
			public void run() {
				JComponent c = frame.getVisualCanvasPanel().getContentPanel();
				// Image the size of the content panel; a zero width or height makes BufferedImage
				// throw.
				BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				// Paints into the image, not to the screen.
				c.paint(bi.createGraphics());
				for (int y = 0; y < bi.getHeight(); y++)
					for (int x = 0; x < bi.getWidth(); x++)
						if (bi.getRGB(x, y) == color.getRGB())
							n[0]++;
			}
		});
		return n[0];
	}

	@Test
	public void pickingTheSecondPageInThePageListShowsIt() throws Exception {
		edt(new Runnable() {
			public void run() {
				// Index 0 is picked first so that picking 1 is a change even when 1 was already
				// selected.
				frame.storyboard.normalList.setSelectedIndex(0);
				frame.storyboard.normalList.setSelectedIndex(1);
			}
		});
		assertSame(frame.getGroup().getCanvas(1), frame.getVisualCanvasPanel().getCanvas());
	}

	@Test
	public void theMasterPagesShowOnTheCanvasAndInPlayUnlessThePageTurnsThemOff() throws Exception {
		// A red rectangle covering the whole 768 by 1024 page, put on the foreground page.
		VisualShape mark = new VisualShape(new Rectangle2D.Double(0, 0, 768, 1024));
		mark.setFill(Color.red);
		mark.setFillActive(true);
		mark.setStrokeActive(false);
		frame.doc.getForegroundPage().add(mark, false);
		VisualCanvas one = frame.getGroup().getCanvas(0), two = frame.getGroup().getCanvas(1);
		// Page two turns master pages off, and page one keeps them on.
		two.setValue(VisualCanvas.MASTER_PAGES_ACTIVE_KEY, Boolean.FALSE);
		try {
			select(new DocumentNode[] { two });
			// Selecting two and then one makes the canvas panel switch to page one.
			select(new DocumentNode[] { one });
			assertTrue(shown(Color.red) > 0);
			perform(frame.actions.modePlayback);
			assertTrue(shown(Color.red) > 0);
			perform(frame.actions.modeEdit);
			select(new DocumentNode[] { two });
			// With master pages off, page two shows no red pixels at all.
			assertEquals(0, shown(Color.red));
		} finally {
			mark.removeFromParent();
			// Set back to TRUE, not to the value it had before.
			two.setValue(VisualCanvas.MASTER_PAGES_ACTIVE_KEY, Boolean.TRUE);
		}
	}

	@Test
	public void aNewPageShowsTheMasterPagesAndTheFillBoxFillsIt() throws Exception {
		// The new page becomes the canvas the panel shows.
		perform(frame.actions.addPageNew);
		VisualCanvas page = frame.getVisualCanvasPanel().getCanvas();
		assertTrue(page.isMasterPageActive());
		assertFalse(page.isFillActive());
		edt(new Runnable() {
			public void run() {
				// Clicks the frame's first button whose text is exactly "Fill".
				WebBlenderFrameTest.find(frame, "Fill").doClick();
			}
		});
		settle();
		assertTrue(page.isFillActive());
		// Once the fill is switched on, the new page's fill is white.
		assertEquals(Color.white, page.getFill());
	}

	/** The text of each scroll pane and the number of pictures, in the page's order. */
	static String contents(VisualCanvas c) {
		// For page one as built this gives "Welcome to page one;".
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < c.getChildCount(); i++) {
			DocumentNode n = c.getChildAt(i);
			if (n instanceof VisualScrollPane)
				s.append(((VisualTextBox) n.getChildAt(0)).getText()).append(';');
			else if (n instanceof VisualImage)
				s.append("picture;");
		}
		return s.toString();
	}

	@Test
	public void aPastedTextBoxAndPictureSurviveUndoRedoAndDuplicate() throws Exception {
		VisualCanvas page = frame.getGroup().getCanvas(0);
		VisualImage picture = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		picture.setBounds(new Rectangle2D.Double(300, 500, 40, 30));
		page.add(picture, false);
		String before = contents(page);
		try {
			// Selects the page's first child, the scroll pane holding the text, together with the
			// picture.
			select(new DocumentNode[] { page.getChildAt(0), picture });
			perform(frame.actions.copy);
			perform(frame.actions.paste);
			// The paste must add a copy of the text box and then of the picture after the
			// originals.
			String pasted = before + "Welcome to page one;picture;";
			assertEquals(pasted, contents(page));
			perform(frame.actions.undo);
			assertEquals(before, contents(page));
			perform(frame.actions.redo);
			assertEquals(pasted, contents(page));
			perform(frame.actions.duplicate);
			// Duplicate must add one more text box and picture pair at the end.
			assertEquals(pasted + "Welcome to page one;picture;", contents(page));
		} finally {
			select(new DocumentNode[] { page });
			// Removes every child but the first, the site's own scroll pane, whatever the steps
			// above left.
			while (page.getChildCount() > 1)
				page.getChildAt(1).removeFromParent();
		}
	}

	@Test
	public void theFirstPickInTheLookListAppliesTheLook() throws Exception {
		VisualCanvas page = frame.getGroup().getCanvas(0);
		VisualImage picture = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		page.add(picture, false);
		try {
			select(new DocumentNode[] { picture });
			edt(new Runnable() {
				public void run() {
					JList looks = null;
					// Picks the showing list whose first element is a Look; if several match, the
					// last one found wins, and if none match, looks stays null and the next line
					// throws.
					Vector lists = all(frame, JList.class, new Vector());
					for (int i = 0; i < lists.size(); i++)
						if (((JList) lists.get(i)).getModel().getSize() > 0 && ((JList) lists.get(i)).getModel().getElementAt(0) instanceof Look)
							looks = (JList) lists.get(i);
					looks.setSelectedIndex(0);
				}
			});
			settle();
			// The action manager's newest action must be the look being set.
			assertTrue(frame.getActionManager().peek() instanceof SetLookAction);
		} finally {
			select(new DocumentNode[] { page });
			picture.removeFromParent();
		}
	}

	@Test
	public void aSinglePageExportedAsAnImageGetsTheChosenSuffix() throws Exception {
		File dir = WebBlenderFrameTest.folder("wbimage");
		PreferenceManager.roaming.setFile("publishDialog.type.location", dir);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ImageSaveLocationPane pane = new ImageSaveLocationPane(frame, frame.getDocumentEditor());
				pane.setSaveName("small");
				pane.showDialog("publishDialog.type");
			}
		});
		// dialog() returns an empty new Window until the dialog shows, so this waits up to 10
		// seconds for its combo boxes.
		for (int i = 0; i < 100 && all(dialog(), JComboBox.class, new Vector()).isEmpty(); i++)
			Thread.sleep(100);
		edt(new Runnable() {
			public void run() {
				// the Share box: all pages, then each page
				Vector boxes = all(dialog(), JComboBox.class, new Vector());
				for (int i = 0; i < boxes.size(); i++) {
					JComboBox box = (JComboBox) boxes.get(i);
					// Only a three-item box starting with "All pages" is changed, and index 2
					// picks the last item, a single page.
					if (box.getItemCount() == 3 && box.getItemAt(0).toString().equals("All pages"))
						box.setSelectedIndex(2);
				}
			}
		});
		WebBlenderFrameTest.press("Image export", "Save");
		File small = new File(dir, "small.jpg");
		for (int i = 0; i < 100 && small.length() == 0; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		// Exporting one page writes one file named after the save name with no page number.
		assertEquals(Arrays.asList("small.jpg"), Arrays.asList(dir.list()));
	}

	/**
	 * Returns a new empty Window when no "Image export" dialog shows, so callers get no null.
	 */
	static Window dialog() {
		Window[] w = Window.getWindows();
		for (int a = 0; a < w.length; a++)
			if (w[a].isShowing() && w[a] instanceof java.awt.Dialog && "Image export".equals(((java.awt.Dialog) w[a]).getTitle()))
				return w[a];
		return new Window(null);
	}
}
