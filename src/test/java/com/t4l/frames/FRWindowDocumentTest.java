/*
 * Drives an animation window through its own editing, saving, opening and resizing code. newWindow
 * builds a window on the event thread and keeps it in a static field. edit runs a change there and
 * waits until the action manager has nothing pending and one more empty event has run. open parses
 * a file and loads it into a new window through edit. The tests save and reopen an animation, open
 * a PNG image, and resize every frame.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.job.JobManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving, opening and resizing an animation, through the window as the program builds it. */
public class FRWindowDocumentTest {

	/** The program's preferences, as Frames sets them up before anything else. */
	@BeforeClass
	public static void startFrames() throws Exception {
		// Class.forName runs Frames' static set-up once for the class.
		Class.forName("com.t4l.frames.Frames");
	}

	/**
	 * Overwritten by each newWindow call; written on the event thread and read once invokeAndWait
	 * has returned.
	 */
	static FRWindow window;

	static FRWindow newWindow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window = new FRWindow();
			}
		});
		return window;
	}

	/** Runs r on the event thread, then waits for the actions it queued. */
	static void edit(FRWindow w, Runnable r) throws Exception {
		// The change runs and finishes on the event thread before the wait for its queued actions
		// begins.
		SwingUtilities.invokeAndWait(r);
		while (w.actionManager.getPendingActionCount() > 0) Thread.sleep(20);
		// An empty task queued after the actions drain runs only after events posted before it, so
		// their effects are in place when edit returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Opens the file in a new window, as the open thread does. */
	static FRWindow open(final File file) throws Exception {
		final FRWindow w = newWindow();
		// Parsing runs on the calling thread; only the load runs on the event thread.
		final DocumentNode doc = w.parseNewDocument(file, null, false, true);
		edit(w, new Runnable() {
			public void run() {
				// A failed assertion here is thrown on the event thread and comes back through
				// invokeAndWait, so the test still fails.
				assertTrue(w.loadDocument(doc, file, false, null, null));
			}
		});
		return w;
	}

	@Test(timeout = 60000)
	public void aSavedAnimationOpensAgainWithItsFramesTextAndGuides() throws Exception {
		final FRWindow w = newWindow();
		edit(w, new Runnable() {
			public void run() {
				// Two frames are added; the reopened file must hold three.
				w.addFrame((VisualCanvas) null);
				w.addFrame((VisualCanvas) null);
			}
		});
		edit(w, new Runnable() {
			public void run() {
				// The text box and guide go on the current canvas, which is checked below as the
				// third frame.
				w.add(new VisualMember[] { new VisualTextBox("Hello", false) }, new Point2D.Double(400, 300), 0, true, false, false);
				w.getCanvas().getGuides().addHorizontalGuide(100);
			}
		});
		// saved once the thumbnails are drawn, when no background job is left
		while (JobManager.background.isActive()) Thread.sleep(20);
		File file = File.createTempFile("saved", ".frv");
		w.docEditor.setSavedFile(file);
		assertTrue(w.docEditor.save());
		assertFalse(FRWindow.isVB2Doc(file));

		// the saving window keeps its file locked, so a copy is opened
		File copy = File.createTempFile("copy", ".frv");
		// REPLACE_EXISTING is needed because createTempFile has already made the target file.
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		FRWindow opened = open(copy);
		// After loading, the animation's root and the window's root must be the same object.
		assertSame(opened.animation.getVisualRoot(), opened.visualRoot);
		VisualCanvas[] frames = opened.visualRoot.getCanvases();
		assertEquals(3, frames.length);
		VisualCanvas last = frames[2];
		assertEquals("Hello", ((VisualTextBox) last.getChildAt(0)).getText());
		assertEquals(1, last.getGuides().getHorizontalGuideCount());
		assertEquals(100, last.getGuides().getHorizontalGuide(0), 0);
		assertEquals(0, last.getGuides().getVerticalGuideCount());
		assertEquals(2, opened.animation.getAudioTrackCount());
	}

	@Test(timeout = 60000)
	public void anImageOpensAsAOneFrameAnimation() throws Exception {
		BufferedImage red = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
		// One red pixel marks the image, which should open as a single picture inside one frame.
		red.setRGB(3, 4, Color.RED.getRGB());
		File file = File.createTempFile("red", ".png");
		ImageIO.write(red, "png", file);

		FRWindow opened = open(file);
		VisualCanvas[] frames = opened.visualRoot.getCanvases();
		assertEquals(1, frames.length);
		assertTrue(frames[0].getChildAt(0) instanceof VisualImage);
		assertTrue(frames[0].getDuration() > 0);
		// With a single frame, the whole animation lasts exactly as long as that frame.
		assertEquals(frames[0].getDuration(), opened.visualRoot.getDuration(), 1e-6);
	}

	@Test(timeout = 60000)
	public void resizingChangesEveryFrame() throws Exception {
		final FRWindow w = newWindow();
		edit(w, new Runnable() {
			public void run() {
				w.addFrame((VisualCanvas) null);
			}
		});
		edit(w, new Runnable() {
			public void run() {
				new FRCanvasDimensionEditor(w).setDimensions(new MeasuredDimension2D(640, 480, 0), true, 5, 72f, null);
			}
		});
		VisualCanvas[] frames = w.visualRoot.getCanvases();
		// One added frame and the window's starting frame give two, and the loop checks that each
		// was resized.
		assertEquals(2, frames.length);
		for (int i = 0; i < frames.length; i++) {
			assertEquals(640, frames[i].getWidth());
			assertEquals(480, frames[i].getHeight());
		}
	}
}
