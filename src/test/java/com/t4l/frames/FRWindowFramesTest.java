/*
 * Tests the frame jobs of one FRWindow that is opened once on the event thread and shared by every
 * test: importing an animated GIF, a folder of images and a movie, grouping and ungrouping, delete
 * and cut, and renaming from the menu. Helpers copy classpath resources into temporary files, run
 * window calls through invokeAndWait, and poll the visual tree by name for nodes the window adds
 * later. Frames left by earlier tests stay in visualRoot, so each test measures counts and
 * positions against what is already there.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The frame jobs of the animation program's window: import, group, delete, cut and rename. */
public class FRWindowFramesTest {
	/**
	 * The window shared by every test in the class; it is set once in openWindow, so its document
	 * keeps growing as the tests run.
	 */
	static FRWindow w;

	@BeforeClass
	public static void openWindow() throws Exception {
		// Class.forName initializes Frames, which runs its static initializers before any window
		// is built.
		Class.forName("com.t4l.frames.Frames");
		onEDT(new Runnable() {
			public void run() {
				w = new FRWindow();
			}
		});
	}

	/**
	 * invokeAndWait blocks until r has finished, and anything r throws comes back wrapped in an
	 * InvocationTargetException, so a failed assertion inside r fails the test.
	 */
	static void onEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static File resource(String name) throws Exception {
		// The resource name is passed as the suffix, so the temporary file keeps the resource's
		// extension, for example ".gif".
		File f = File.createTempFile("import", name);
		f.deleteOnExit();
		// A relative name resolves against this class's package; a missing resource gives null,
		// and the first read then fails.
		InputStream in = FRWindowFramesTest.class.getResourceAsStream(name);
		FileOutputStream out = new FileOutputStream(f);
		byte[] b = new byte[4096];
		// read returns -1 at the end of the stream, which ends the copy loop.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		out.close();
		in.close();
		return f;
	}

	/** Imports the file as a user's Frame from file does, and returns the group it makes. */
	static VisualCanvasGroup importFile(String name) throws Exception {
		onEDT(new Runnable() {
			public void run() {
				// getChildAt(0) assumes the root already holds at least one frame when the import
				// starts.
				w.getSelectionModel().setSelection(new DocumentNode[] { w.visualRoot.getChildAt(0) });
			}
		});
		// The resource name is given as the import's name, which is the name the polling loop
		// below searches for.
		assertTrue(w.addAnimation(resource(name), name, null));
		// the window adds the group through its action manager, on its own time
		for (int tries = 0; tries < 100 && find(w.visualRoot, name) == null; tries++) {
			// At most 100 polls of 50 ms, about five seconds; if the group never appears, find
			// returns null and the method returns null.
			Thread.sleep(50);
		}
		return (VisualCanvasGroup) find(w.visualRoot, name);
	}

	/**
	 * Depth-first and pre-order: each child's own name is checked before its subtree, so a match
	 * deep inside an earlier child wins over a later sibling.
	 */
	static DocumentNode find(DocumentNode n, String name) {
		for (int i = 0; i < n.getChildCount(); i++) {
			DocumentNode c = n.getChildAt(i);
			if (name.equals(c.getName())) return c;
			if (find(c, name) != null) return find(c, name);
		}
		return null;
	}

	/** Adds two blank frames and returns them. */
	static DocumentNode[] twoFrames() throws Exception {
		onEDT(new Runnable() {
			public void run() {
				// The selection is cleared first, and the two new frames are then read as the last
				// two children of visualRoot.
				w.getSelectionModel().setSelection(new DocumentNode[0]);
				w.addFrame(null);
				w.addFrame(null);
			}
		});
		// invokeAndWait has already returned here, so both addFrame calls have finished running.
		int n = w.visualRoot.getChildCount();
		return new DocumentNode[] { w.visualRoot.getChildAt(n - 2), w.visualRoot.getChildAt(n - 1) };
	}

	/**
	 * Depth-first search for the first JTextField among the descendants; the rename test uses it
	 * to reach the tree's cell editor.
	 */
	static Component textField(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (k instanceof JTextField) return k;
			if (k instanceof Container && textField((Container) k) != null) return textField((Container) k);
		}
		return null;
	}

	@Test
	public void anAnimatedGifGivesOneFramePerGifFrameWithItsDelay() throws Exception {
		VisualCanvasGroup g = importFile("three-frames.gif");
		// The GIF resource is expected to hold three frames, and the group gets one canvas for
		// each.
		assertEquals(3, g.getChildCount());
		float[] seconds = { 0.2f, 0.5f, 1f };
		// Each frame is sampled at pixel (4, 3), and the mask drops alpha: opaque red 0xffff0000
		// becomes 0xff0000.
		int[] colors = { 0xff0000, 0x00ff00, 0x0000ff };
		for (int i = 0; i < 3; i++) {
			VisualCanvas vc = (VisualCanvas) g.getChildAt(i);
			assertEquals(seconds[i], vc.getDuration(), 1e-6);
			int rgb = ((VisualImage) vc.getChildAt(0)).getBufferedImage().getRGB(4, 3);
			assertEquals(colors[i], rgb & 0xffffff);
		}
	}

	@Test
	public void framesFromAFolderOfTimeStampedShotsFollowTheirStamps() throws Exception {
		// createTempFile is used only to get a unique name, which is deleted and then made again
		// as a directory.
		File dir = File.createTempFile("shots", "");
		dir.delete();
		dir.mkdir();
		for (int i = 1; i <= 8; i++) {
			// Eight black 8x8 PNGs whose names differ only in their last digit, 1 to 8.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "shot 170143200000" + i + ".png"));
		}
		w.addFileOrFolder(dir);
		// the window adds the folder's frames together, through its action manager
		for (int tries = 0; tries < 100 && find(w.visualRoot, "shot 1701432000001") == null; tries++) {
			Thread.sleep(50);
		}
		DocumentNode first = find(w.visualRoot, "shot 1701432000001");
		for (int i = 2; i <= 8; i++) {
			DocumentNode shot = find(w.visualRoot, "shot 170143200000" + i);
			// Shot i must sit i - 1 places after shot 1: if shot 1 is at index 5, shot 4 must be
			// at index 8.
			assertEquals(first.getParent().getIndex(first) + i - 1, shot.getParent().getIndex(shot));
		}
	}

	@Test
	public void aMovieGivesItsFramesWithTheMovieFrameTime() throws Exception {
		VisualCanvasGroup g = importFile("ten-frames-5fps.mov");
		// Ten frames at 5 fps are 0.2 s each, so the group lasts 10 × 0.2 = 2 s, checked to within
		// 1e-3.
		assertEquals(10, g.getChildCount());
		assertEquals(2f, g.getDuration(), 1e-3);
	}

	@Test
	public void groupGathersTheSelectedFramesAndUngroupPutsThemBack() throws Exception {
		final DocumentNode[] frames = twoFrames();
		// n is counted after twoFrames has run, so it already includes both new frames.
		final int n = w.visualRoot.getChildCount();
		onEDT(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(frames);
				w.createNewGroup(true);
			}
		});
		DocumentNode group = frames[0].getParent();
		assertTrue(group instanceof VisualCanvasGroup);
		assertSame(group, frames[1].getParent());
		assertEquals(2, group.getChildCount());
		// The two frames leave the root and one group takes their place: n - 2 + 1 = n - 1.
		assertEquals(n - 1, w.visualRoot.getChildCount());
		onEDT(new Runnable() {
			public void run() {
				// Nothing is selected again here, so ungroup works on whatever selection
				// createNewGroup left.
				w.ungroup();
			}
		});
		assertSame(w.visualRoot, frames[0].getParent());
		assertSame(w.visualRoot, frames[1].getParent());
		assertNull(group.getParent());
		assertEquals(n, w.visualRoot.getChildCount());
	}

	@Test
	public void deleteAndCutTakeTheFrameAwayWithNoError() throws Exception {
		final DocumentNode[] frames = twoFrames();
		// the errors the program reports on the event thread, as it does in its error dialog
		final Vector errors = new Vector();
		ErrorHandler h = new ErrorHandler() {
			public boolean handleThrowable(Object source, Throwable t) {
				if (SwingUtilities.isEventDispatchThread()) errors.add(t);
				return true;
			}
		};
		// ErrorManager's handlers are global, so the finally block removes this one even when a
		// step fails.
		ErrorManager.addErrorHandler(h);
		try {
			onEDT(new Runnable() {
				public void run() {
					w.getSelectionModel().setSelection(new DocumentNode[] { frames[0] });
					w.delete(false);
					w.getSelectionModel().setSelection(new DocumentNode[] { frames[1] });
					w.cut();
				}
			});
		} finally {
			ErrorManager.removeErrorHandler(h);
		}
		// An empty Vector prints as "[]".
		assertEquals("[]", errors.toString());
		assertNull(frames[0].getParent());
		assertNull(frames[1].getParent());
	}

	@Test
	public void renameFromTheMenuRenamesTheFrame() throws Exception {
		final DocumentNode frame = twoFrames()[1];
		onEDT(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { frame });
				// makeMenuItem builds an item for the rename action, and doClick fires it as a
				// user's click would, which should leave the frame tree editing.
				w.actions.makeMenuItem(w.actions.rename, false).doClick();
				assertTrue(w.frameTree.isEditing());
				JTextField field = (JTextField) textField(w.frameTree);
				field.setText("Walk");
				// postActionEvent fires the field's action as Enter does; the checks after this
				// show that it commits the edit and ends editing.
				field.postActionEvent();
			}
		});
		assertFalse(w.frameTree.isEditing());
		assertEquals("Walk", frame.getName());
	}
}
