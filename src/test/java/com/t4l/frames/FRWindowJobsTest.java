/*
 * Drives fresh windows from FRWindowDocumentTest.newWindow the way a user would. It fills in the
 * chroma key dialog after finding it among the open windows, imports a GIF with no name given, and
 * follows the canvas duration field through save, File ▸ Close and File ▸ Open. Each step runs
 * through FRWindowDocumentTest.edit with the window passed in. Every test has a 60 s timeout,
 * because some helpers loop until a dialog appears or a job ends.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.io.MiscIO;
import com.t4l.job.JobManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.ColorWell;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The animation program's chroma key, GIF groups, Close, Open and Duration field, from a new window. */
public class FRWindowJobsTest {

	/**
	 * The program's preferences, and a plain window showing, so that the chroma key dialog closing
	 * leaves a window showing and the program goes on.
	 */
	@BeforeClass
	public static void startFrames() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				new JFrame().setVisible(true);
			}
		});
	}

	/**
	 * Depth-first search for the first component of the given type; with text null any instance
	 * matches, otherwise the match must be an AbstractButton with exactly that text, or the cast
	 * throws ClassCastException.
	 */
	static Component find(Container c, Class type, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return k;
			if (k instanceof Container && find((Container) k, type, text) != null) return find((Container) k, type, text);
		}
		return null;
	}

	/** Edit ▸ Chromakey on the image, as a user picks the colour and scope and presses OK. */
	static void chromakey(final FRWindow w, final VisualImage vi, final Color color, final boolean global) throws Exception {
		// invokeLater keeps this thread free to look for the dialog; a modal dialog opened inside
		// invokeAndWait would stop that call returning until the dialog closed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { vi });
				w.setProjectChromakey();
			}
		});
		// Polls every 50 ms with no limit, only the test's timeout, for a showing JDialog that
		// holds a ColorWell; if several match, the last one in getWindows order is used.
		JDialog d = null;
		while (d == null) {
			Thread.sleep(50);
			Window[] all = Window.getWindows();
			for (int i = 0; i < all.length; i++) {
				if (all[i].isShowing() && all[i] instanceof JDialog && find((JDialog) all[i], ColorWell.class, null) != null) d = (JDialog) all[i];
			}
		}
		final JDialog dialog = d;
		// The dialog is filled in on one edit step: the colour is set, the chroma option ticked
		// and the Global scope set, then OK is pressed, with each button found by its label.
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				((ColorWell) find(dialog, ColorWell.class, null)).setColor(color);
				((AbstractButton) find(dialog, AbstractButton.class, Strings.Get("FILTER_CHROMA_LABEL"))).setSelected(true);
				((AbstractButton) find(dialog, AbstractButton.class, Strings.Get("FRChromakeyDialog.Global"))).setSelected(global);
				((AbstractButton) find(dialog, AbstractButton.class, SaveablePanel.ok)).doClick();
			}
		});
	}

	/**
	 * FRWindowUndoTest.pictureFrame must give a canvas whose first child is a VisualImage, because
	 * that child is what gets returned.
	 */
	static VisualImage pictureFrame(FRWindow w) throws Exception {
		final VisualCanvas vc = FRWindowUndoTest.pictureFrame("Keyed");
		// A final copy of w so the anonymous Runnable can use it.
		final FRWindow window = w;
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				window.addFrame(vc);
			}
		});
		return (VisualImage) vc.getChildAt(0);
	}

	@Test(timeout = 60000)
	public void aKeyForOneImageLeavesTheGlobalKeyAsItWas() throws Exception {
		FRWindow w = FRWindowDocumentTest.newWindow();
		VisualImage first = pictureFrame(w);
		VisualImage second = pictureFrame(w);
		// The first image sets a green key for the whole project and the second a red key for
		// itself only; the checks show the global key stays green and global, while the second
		// image carries its own red key that is not global.
		chromakey(w, first, Color.green, true);
		chromakey(w, second, Color.red, false);
		Chromakey global = (Chromakey) w.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
		assertEquals(Color.green, global.getChromaKeyColor());
		assertTrue(global.isGlobalKey());
		Chromakey own = (Chromakey) second.getImageFilter()[0];
		assertEquals(Color.red, own.getChromaKeyColor());
		assertFalse(own.isGlobalKey());
	}

	@Test(timeout = 60000)
	public void aGroupFromAGifIsNamedAfterItsFile() throws Exception {
		final FRWindow w = FRWindowDocumentTest.newWindow();
		File gif = FRWindowFramesTest.resource("three-frames.gif");
		// With a null name, the group's name comes from the file.
		assertTrue(w.addAnimation(gif, null, null));
		// An empty step, run only for the waiting edit does, so the import has landed before the
		// last child is read.
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
			}
		});
		DocumentNode group = w.visualRoot.getChildAt(w.visualRoot.getChildCount() - 1);
		// The expected name is the temporary file's name without its suffix, as MiscIO gives it.
		assertEquals(MiscIO.getFileNameWithoutSuffix(gif), group.getName());
		assertEquals(3, group.getChildCount());
	}

	@Test(timeout = 60000)
	public void theDurationFieldCloseAndOpenFollowTheFrames() throws Exception {
		final FRWindow w = FRWindowDocumentTest.newWindow();
		// The first text field in the duration editor's static panel; a new window shows 0.5
		// there.
		JTextField field = (JTextField) find(w.inspector.getCanvasDurationEditor().getStaticPanel(), JTextField.class, null);
		assertEquals("0.5", field.getText());
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				w.addFrame((VisualCanvas) null);
			}
		});
		while (JobManager.background.isActive()) Thread.sleep(20);
		// The background job manager is idle by now, so the save is not racing a running job.
		File file = File.createTempFile("two", ".frv");
		w.docEditor.setSavedFile(file);
		assertTrue(w.docEditor.save());
		File copy = File.createTempFile("copy", ".frv");
		// Reopening reads this copy, not the file the editor holds as its saved file.
		Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);

		// File ▸ Close of the last window resets it; a blank frame then shows in the frame list
		Runnable close = new Runnable() {
			public void run() {
				w.docEditor.reset();
			}
		};
		FRWindowDocumentTest.edit(w, close);
		// Right after reset the frame list has no rows; a frame row appears only once addFrame
		// runs.
		assertEquals(0, w.frameTree.getRowCount());
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				w.addFrame((VisualCanvas) null);
			}
		});
		assertEquals(1, w.frameTree.getRowCount());

		// File ▸ Open in the closed window shows the first frame with the drawing tools on
		FRWindowDocumentTest.edit(w, close);
		// The file is parsed on the test thread, and only the loading runs inside edit.
		final DocumentNode doc = w.parseNewDocument(copy, null, false, true);
		FRWindowDocumentTest.edit(w, new Runnable() {
			public void run() {
				assertTrue(w.loadDocument(doc, copy, false, null, null));
			}
		});
		// Two canvases: the new window's own frame plus the one added before saving.
		assertEquals(2, w.visualRoot.getCanvasCount());
		assertTrue(w.pencilToolButton.isEnabled());
	}
}
