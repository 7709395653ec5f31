/*
 * Opens one WebBlender frame for the whole class, holding a two-page site. The first page is a
 * yellow 768 x 1024 page named Pictures with three 40 x 30 images, and the second is blank. The
 * tests apply copy and paste, duplicate, and cut then undo to that first page from the page list,
 * and each checks that the resulting page matches the original. onPage selects one of the page's
 * images, clicks the page's cell in the storyboard list, then presses the given actions through
 * the frame's action listener. edit wraps every step so that the frame's pending actions have
 * finished before the next step.
 */
package com.t4l.wb;

import static org.junit.Assert.assertEquals;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Copy and paste, Duplicate, and Cut then Undo of a page chosen in the page list keep its pictures,
 * on a site of a page of three pictures and a blank page.
 */
public class WBPageCopyTest {
	/**
	 * Shared by every test and never reset, so each test counts pages relative to its own starting
	 * count rather than to a fixed number.
	 */
	static WebBlenderFrame frame;

	@BeforeClass
	public static void openASiteWithAPicturePage() throws Exception {
		// Loads and initialises the WebBlender class before any frame is built.
		Class.forName("com.t4l.wb.WebBlender");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				VisualCanvas page = new VisualCanvas(Color.yellow, 768, 1024);
				page.setName("Pictures");
				for (int i = 0; i < 3; i++) {
					VisualImage vi = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), false);
					// Placed at x 0, 50 and 100, all at y 10. assertPicturePage expects the same
					// places in any copy.
					vi.setBounds(new Rectangle2D.Double(50 * i, 10, 40, 30));
					page.add(vi, false);
				}
				pages.add(page);
				pages.add(new VisualCanvas(Color.white, 768, 1024));
				frame = new WebBlenderFrame();
				frame.loadDocument(pages, null);
				frame.pack();
			}
		});
	}

	static void edit(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		while (frame.actionManager.getPendingActionCount() > 0) Thread.sleep(20);
		// An empty job queued behind any events those actions posted, so the wait returns only
		// after they have run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * A click on the page's thumbnail in the page list, while a picture of it is chosen, then the
	 * Edit items, as the list routes them.
	 */
	static void onPage(final DocumentNode page, final AbstractAction[] items) throws Exception {
		edit(new Runnable() {
			public void run() {
				// One picture of the page is chosen first, so the clicks that follow must move the
				// Edit items' target from the picture to the page.
				frame.getSelectionModel().setSelection(new DocumentNode[] { page.getChildAt(0) });
				JList list = frame.storyboard.normalList;
				// The cell rectangle for the page's index in the site, whose centre is then
				// clicked.
				Rectangle r = list.getCellBounds(pages().getIndex(page), pages().getIndex(page));
				Point p = new Point((int) r.getCenterX(), (int) r.getCenterY());
				long t = System.currentTimeMillis();
				// Press, release and click share one timestamp, as one real click would.
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, t, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
				list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, t, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			}
		});
		for (int i = 0; i < items.length; i++) {
			press(items[i]);
		}
	}

	static void press(final AbstractAction item) throws Exception {
		edit(new Runnable() {
			public void run() {
				// The action object itself is the event's source, which is how the listener is
				// told which item was chosen.
				frame.actionListener.actionPerformed(new ActionEvent(item, 0, null));
			}
		});
	}

	static VisualCanvasGroup pages() {
		return frame.doc.getGroup();
	}

	static VisualCanvas first() {
		return (VisualCanvas) pages().getChildAt(0);
	}

	/**
	 * Checks name, size, fill, child count and each image's bounds, so a page copied without its
	 * pictures, or with them moved, fails.
	 */
	static void assertPicturePage(DocumentNode n) {
		VisualCanvas page = (VisualCanvas) n;
		assertEquals("Pictures", page.getName());
		assertEquals(768, page.getWidth());
		assertEquals(1024, page.getHeight());
		assertEquals(Color.yellow, page.getBackgroundFill());
		assertEquals(3, page.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(new Rectangle2D.Double(50 * i, 10, 40, 30), ((VisualImage) page.getChildAt(i)).getBounds());
		}
	}

	@Test
	public void copyAndPasteAddTheClickedPage() throws Exception {
		int n = pages().getChildCount();
		onPage(first(), new AbstractAction[] { frame.actions.copy, frame.actions.paste });
		assertEquals(n + 1, pages().getChildCount());
		// The pasted page is expected at index 1, straight after the page it came from.
		assertPicturePage(pages().getChildAt(1));
	}

	@Test
	public void duplicateAddsTheClickedPage() throws Exception {
		int n = pages().getChildCount();
		onPage(first(), new AbstractAction[] { frame.actions.duplicate });
		assertEquals(n + 1, pages().getChildCount());
		assertPicturePage(pages().getChildAt(1));
	}

	@Test
	public void undoingCutGivesThePageBack() throws Exception {
		int n = pages().getChildCount();
		onPage(first(), new AbstractAction[] { frame.actions.cut });
		// Cut removes exactly one page. Undo must restore the count and put the picture page back
		// first.
		assertEquals(n - 1, pages().getChildCount());
		press(frame.actions.undo);
		assertEquals(n, pages().getChildCount());
		assertPicturePage(first());
	}
}
