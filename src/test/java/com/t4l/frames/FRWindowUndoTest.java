/*
 * Exercises undo and redo on one FRWindow that all the tests share, for these jobs: deleting,
 * adding, scaling, moving, ungrouping, cropping to guides, setting a duration and switching on
 * grid auto-align. Every change, selection, undo and redo goes through edit, which passes the
 * runnable to FRWindowDocumentTest.edit for the shared window. A typical test builds a frame with
 * pictureFrame, adds it, performs a job and undoes it, then checks with assertPictureFrame or the
 * picture's bounds that the document is back. Errors reported to ErrorManager while the handler is
 * registered collect in errors, so tests that care clear it first and expect its string to be
 * "[]".
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.t4l.action.LockedException;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeGridAction;
import com.t4l.visual.action.RectangularTransformAction;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.action.TranslateAction;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Undo and redo of the animation program's frame jobs give back the document as it was. */
public class FRWindowUndoTest {
	/**
	 * Frames added by earlier tests stay in this window, so each test reads counts and indexes at
	 * its own start instead of assuming fixed positions.
	 */
	static FRWindow w;

	/** The errors reported while the tests run. */
	static final Vector errors = new Vector();

	/**
	 * Adds each reported throwable to errors and returns true.
	 */
	static final ErrorHandler handler = new ErrorHandler() {
		public boolean handleThrowable(Object source, Throwable t) {
			errors.add(t);
			return true;
		}
	};

	@BeforeClass
	public static void openWindow() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		// The window is built on the Swing event thread, and invokeAndWait blocks until w is set,
		// before any test runs.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w = new FRWindow();
			}
		});
		// The handler is registered only after the window exists, so errors raised while building
		// it are not collected; stopCollectingErrors removes it.
		ErrorManager.addErrorHandler(handler);
	}

	@AfterClass
	public static void stopCollectingErrors() {
		ErrorManager.removeErrorHandler(handler);
	}

	/** An 800 x 600 frame of 1.5 s holding a 40 x 30 picture with a red dot at (5, 5). */
	static VisualCanvas pictureFrame(String name) {
		BufferedImage bi = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// The single red pixel at (5, 5) is what assertPictureFrame reads to show the picture's
		// pixels came back.
		bi.setRGB(5, 5, 0xff0000);
		VisualCanvas vc = new VisualCanvas(Color.white, 800, 600);
		VisualImage vi = new VisualImage(bi, false);
		vi.setBounds(new Rectangle2D.Double(0, 0, 40, 30));
		vc.add(vi, false);
		vc.setName(name);
		// Time scale 600 and cadence 900 give the 900 / 600 = 1.5 s duration that
		// assertPictureFrame checks.
		vc.setTimeScale(600);
		vc.setCadence(900);
		return vc;
	}

	static void edit(Runnable r) throws Exception {
		FRWindowDocumentTest.edit(w, r);
	}

	/**
	 * Replaces the selection with the single node n, for jobs that act on the selection.
	 */
	static void select(final DocumentNode n) throws Exception {
		edit(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { n });
			}
		});
	}

	static void undo() throws Exception {
		edit(new Runnable() {
			public void run() {
				w.actionManager.undo();
			}
		});
	}

	static void redo() throws Exception {
		edit(new Runnable() {
			public void run() {
				w.actionManager.redo();
			}
		});
	}

	/**
	 * Checks every property pictureFrame sets: name, 800 x 600 size, 1.5 s duration and the red
	 * pixel of the first child.
	 */
	static void assertPictureFrame(String name, DocumentNode n) {
		VisualCanvas vc = (VisualCanvas) n;
		assertEquals(name, vc.getName());
		assertEquals(800, vc.getWidth());
		assertEquals(600, vc.getHeight());
		assertEquals(1.5, vc.getDuration(), 1e-6);
		// The mask drops the alpha byte, so 0xff0000 matches whatever alpha getRGB returns for the
		// red pixel.
		assertEquals(0xff0000, ((VisualImage) vc.getChildAt(0)).getBufferedImage().getRGB(5, 5) & 0xffffff);
	}

	@Test
	public void deletingAFrameWithAPictureUndoesAndRedoes() throws Exception {
		final VisualCanvas vc = pictureFrame("Picture");
		edit(new Runnable() {
			public void run() {
				w.addFrame(vc);
			}
		});
		// The index and the root's total duration are read before the delete, so the undo can be
		// checked against the frame's old place and the old length.
		int index = w.visualRoot.getIndex(vc);
		double duration = w.visualRoot.getDuration();
		select(vc);
		edit(new Runnable() {
			public void run() {
				w.delete(false);
			}
		});
		assertNull(vc.getParent());
		undo();
		assertPictureFrame("Picture", w.visualRoot.getChildAt(index));
		assertEquals(duration, w.visualRoot.getDuration(), 1e-6);
		// Redo and then undo again show that the restore holds on a second round, not only on the
		// first.
		redo();
		undo();
		assertPictureFrame("Picture", w.visualRoot.getChildAt(index));
	}

	@Test
	public void undoingABlankFrameAndRedoingItRaisesNoError() throws Exception {
		errors.clear();
		int n = w.visualRoot.getChildCount();
		edit(new Runnable() {
			public void run() {
				// Adding a null canvas makes a blank frame; its name is read so the redo can be
				// checked against it.
				w.addFrame((VisualCanvas) null);
			}
		});
		String name = w.visualRoot.getChildAt(n).getName();
		undo();
		assertEquals(n, w.visualRoot.getChildCount());
		redo();
		assertEquals(name, w.visualRoot.getChildAt(n).getName());
		undo();
		assertEquals(n, w.visualRoot.getChildCount());
		// An empty Vector prints as "[]", so this asserts that no error was reported during the
		// add, undo, redo and second undo.
		assertEquals("[]", errors.toString());
	}

	/** A drag of a scale handle scales the picture with no error, and one Undo puts it back. */
	@Test
	public void aScaleHandleDragScalesAndOneUndoPutsThePictureBack() throws Exception {
		final VisualCanvas vc = pictureFrame("Scale");
		final VisualImage vi = (VisualImage) vc.getChildAt(0);
		final Rectangle2D before = vi.getBounds();
		edit(new Runnable() {
			public void run() {
				w.addFrame(vc);
			}
		});
		// Cleared after the add, so only errors from the drag and its undo count.
		errors.clear();
		// the scale handles' drag: each mouse step scales from the rectangle of the press, under its key
		final Long key = new Long(System.currentTimeMillis());
		for (int i = 1; i <= 5; i++) {
			// Step i targets (40 + 10i) x (30 + 10i), so the last step, i = 5, gives 90 x 80, the
			// width checked below.
			final Rectangle2D r = new Rectangle2D.Double(0, 0, 40 + 10 * i, 30 + 10 * i);
			edit(new Runnable() {
				public void run() {
					try {
						// Each transform maps from before, the rectangle at the press, not from
						// the previous step's result.
						w.actionManager.perform(new RectangularTransformAction(w.docEditor, new VisualMember[] { vi }, before,
								new RectangularTransform(before, r), key));
					} catch (LockedException e) {
						throw new RuntimeException(e);
					}
				}
			});
			// Collection and finalization run after every step, so an error raised while
			// finalizing objects dropped by the drag reaches errors before the check.
			System.gc();
			System.runFinalization();
		}
		assertEquals(90, vi.getBounds().getWidth(), 1e-6);
		undo();
		assertEquals("[]", errors.toString());
		assertEquals(before, vi.getBounds());
	}

	@Test
	public void undoingUngroupPutsTheFramesBackInTheGroup() throws Exception {
		final VisualCanvasGroup g = new VisualCanvasGroup(true);
		g.setName("Walk");
		for (int i = 0; i < 3; i++) {
			g.add(pictureFrame("Step " + i));
		}
		edit(new Runnable() {
			public void run() {
				w.addFrameOrGroup(g);
			}
		});
		int index = w.visualRoot.getIndex(g);
		select(g);
		edit(new Runnable() {
			public void run() {
				w.ungroup();
			}
		});
		assertNull(g.getParent());
		undo();
		// The restored group is found by its old index, not by reference, so the test does not
		// depend on the same object coming back.
		DocumentNode back = w.visualRoot.getChildAt(index);
		assertEquals("Walk", back.getName());
		assertEquals(3, back.getChildCount());
		for (int i = 0; i < 3; i++) {
			assertPictureFrame("Step " + i, back.getChildAt(i));
		}
	}

	@Test
	public void undoingCropToGuidesGivesEveryFrameBack() throws Exception {
		final VisualCanvas vc = pictureFrame("Cropped");
		edit(new Runnable() {
			public void run() {
				w.addFrame(vc);
			}
		});
		select(vc);
		// The canvas count is read before the crop, and the frame just added is taken as the last
		// canvas, at index frames - 1.
		final int frames = w.visualRoot.getCanvasCount();
		edit(new Runnable() {
			public void run() {
				// Guides at y 20 and 120 and at x 10 and 110 bound a 100 x 100 area, so after the
				// crop the last frame is 100 wide.
				w.getCanvas().getGuides().addHorizontalGuide(20);
				w.getCanvas().getGuides().addHorizontalGuide(120);
				w.getCanvas().getGuides().addVerticalGuide(10);
				w.getCanvas().getGuides().addVerticalGuide(110);
				w.cropToGuides();
			}
		});
		assertEquals(100, w.visualRoot.getCanvas(frames - 1).getWidth());
		undo();
		VisualCanvas[] all = w.visualRoot.getCanvases();
		assertEquals(frames, all.length);
		assertPictureFrame("Cropped", all[frames - 1]);
		// The picture's x back at 0 shows its position was restored, not only the frame's size.
		assertEquals(0, ((VisualImage) all[frames - 1].getChildAt(0)).getBounds().getX(), 1e-6);
	}

	@Test
	public void oneUndoPutsADraggedPictureBack() throws Exception {
		final VisualCanvas vc = pictureFrame("Drag");
		edit(new Runnable() {
			public void run() {
				w.addFrame(vc);
			}
		});
		final VisualImage vi = (VisualImage) vc.getChildAt(0);
		final Rectangle2D before = vi.getBounds();
		// the arrow tool's drag: a move a mouse step, each under the key of the press
		edit(new Runnable() {
			public void run() {
				// One key, made inside the runnable, is shared by all ten steps, so the whole drag
				// is expected to undo as one.
				Long key = new Long(System.currentTimeMillis());
				for (int i = 0; i < 10; i++) {
					try {
						// Ten moves of 10 along x put the picture 100 to the right of before, as
						// asserted below.
						w.actionManager.perform(new TranslateAction(w.docEditor, new DocumentNode[] { vi }, 10, 0, key));
					} catch (LockedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		assertEquals(before.getX() + 100, vi.getBounds().getX(), 1e-6);
		undo();
		// assertSame checks that the undo moved the same picture object back rather than putting a
		// copy in its place.
		assertSame(vi, vc.getChildAt(0));
		assertEquals(before.getX(), vi.getBounds().getX(), 1e-6);
	}

	/** After a frame's duration is set and undone, the earlier move of its picture still undoes and redoes. */
	@Test
	public void aMoveBeforeADurationChangeStillUndoesAndRedoes() throws Exception {
		final VisualCanvas vc = pictureFrame("Duration");
		edit(new Runnable() {
			public void run() {
				w.addFrame(vc);
				try {
					// Both actions get a null key, and the two undo calls below treat the move and
					// the duration change as separate steps.
					w.actionManager.perform(new TranslateAction(w.docEditor, new DocumentNode[] { vc.getChildAt(0) }, 10, 0, null));
					w.actionManager.perform(new SetDurationAction(w.docEditor, new VisualCanvas[] { vc }, new float[] { 2 }, null));
				} catch (LockedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		errors.clear();
		// The first undo takes back the 2 s duration, and the second takes back the 10-unit move.
		undo();
		undo();
		assertPictureFrame("Duration", vc);
		assertEquals(0, ((VisualImage) vc.getChildAt(0)).getBounds().getX(), 1e-6);
		// Redo reapplies only the move, so x returns to 10.
		redo();
		assertEquals(10, ((VisualImage) vc.getChildAt(0)).getBounds().getX(), 1e-6);
		assertEquals("[]", errors.toString());
	}

	/** Auto-align switched on over a frame's grid and undone leaves snapping to the grid off, as it was. */
	@Test
	public void undoingAutoAlignSwitchesGridSnappingOffAgain() throws Exception {
		final VisualCanvas vc = pictureFrame("Grid");
		edit(new Runnable() {
			public void run() {
				w.addFrame(vc);
				try {
					// TYPE_CHANGE_AUTOALIGN with true switches grid snapping on, which the next
					// assertion confirms before the undo.
					w.actionManager.perform(new ChangeGridAction(w.docEditor, vc, ChangeGridAction.TYPE_CHANGE_AUTOALIGN, true));
				} catch (LockedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(true, vc.getGuides().isGridSnapOn());
		undo();
		assertFalse(vc.getGuides().isGridSnapOn());
	}
}
