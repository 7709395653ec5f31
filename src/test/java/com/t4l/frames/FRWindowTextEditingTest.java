/*
 * Opens one laid-out but hidden window shared by these tests and FRWindowSpellCheckTest. Helpers
 * add a text box on a new frame, type keys into the canvas panel, send mouse events at canvas
 * points, paint the panel offscreen and count pixels of a colour. The tests check that spelling
 * marks show in the editor but not in an exported GIF, that a dragged selection is drawn
 * highlighted, and that undo and redo after typing bring back the new box at its size.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanelTest;

import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.BeforeClass;
import org.junit.Test;

/** A text box of the animation program as it is added, typed in, selected, exported and undone. */
public class FRWindowTextEditingTest {
	static FRWindow w;

	@BeforeClass
	public static void openAWindow() throws Exception {
		Class.forName("com.t4l.frames.Frames");
		// w is assigned inside the call's argument list, so it is set before edit uses it.
		FRWindowDocumentTest.edit(w = FRWindowDocumentTest.newWindow(), new Runnable() {
			public void run() {
				// addNotify makes the window displayable without showing it; setSize and validate
				// then give the content panel the size that shown needs.
				w.addNotify();
				w.setSize(1600, 1000);
				w.validate();
			}
		});
	}

	static void edit(Runnable r) throws Exception {
		FRWindowDocumentTest.edit(w, r);
	}

	static void press(final AbstractAction a) throws Exception {
		edit(new Runnable() {
			public void run() {
				w.actions.makeMenuItem(a, false).doClick();
			}
		});
	}

	/** Frame ▸ Add text on a new frame, the box selected; returns the box. */
	static VisualTextBox addText() throws Exception {
		Thread.sleep(600);
		edit(new Runnable() {
			public void run() {
				w.addFrame((VisualCanvas) null);
			}
		});
		press(w.actions.addText);
		// The new box is the first child of the frame just added.
		final VisualTextBox t = (VisualTextBox) w.getCanvas().getChildAt(0);
		edit(new Runnable() {
			public void run() {
				w.getSelectionModel().setSelection(new DocumentNode[] { t });
			}
		});
		return t;
	}

	/** Keys go to the canvas panel's key listeners, as they do while it has the focus. */
	static void type(final String s) throws Exception {
		edit(new Runnable() {
			public void run() {
				VisualCanvasPanelTest.type(w.getVisualCanvasPanel().getContentPanel(), s);
			}
		});
	}

	/**
	 * The canvas point is mapped to panel coordinates and cut down to whole pixels.
	 */
	static void mouse(Component c, int id, Point2D p) {
		int down = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		Point2D s = w.getVisualCanvasPanel().transformToScreen(p);
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), down, (int) s.getX(), (int) s.getY(), 1, false,
				id == MouseEvent.MOUSE_DRAGGED ? 0 : MouseEvent.BUTTON1));
	}

	/** The canvas panel as it shows. */
	static BufferedImage shown() throws Exception {
		final Component content = w.getVisualCanvasPanel().getContentPanel();
		// BufferedImage rejects a width or height of zero, so the window must already be laid out.
		final BufferedImage bi = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				content.paint(bi.createGraphics());
			}
		});
		return bi;
	}

	/** The pixels of the image in the colour, or with rgb -1 the red ones. */
	static int count(BufferedImage bi, int rgb) {
		int n = 0;
		for (int y = 0; y < bi.getHeight(); y++) {
			for (int x = 0; x < bi.getWidth(); x++) {
				int c = bi.getRGB(x, y) & 0xffffff;
				if (rgb < 0 ? (c >> 16) > 180 && (c >> 8 & 0xff) < 90 && (c & 0xff) < 90 : c == rgb) n++;
			}
		}
		return n;
	}

	@Test(timeout = 60000)
	public void aGifMovieHasNoSpellingMarksThatTheEditorShows() throws Exception {
		final VisualTextBox t = addText();
		// Spell checking is turned off and the first three characters are marked misspelled by
		// hand, so any red comes only from that mark.
		t.getTextBox().setSpellCheckEnabled(false);
		t.getTextBox().getParagraph().addAttribute(BasicElement.Misspelling, Boolean.TRUE, 0, 3);
		// More than 20 reddish pixels in the editor view show that the mark is drawn.
		assertTrue(count(shown(), -1) > 20);
		File f = File.createTempFile("marks", ".gif");
		f.deleteOnExit();
		new GifAnimationExporter().exportMovie(w.animation.new ExportableAnimation(), "test", null, f, new PreferenceManager("test", new Properties()));
		ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
		reader.setInput(ImageIO.createImageInputStream(f));
		// getNumImages(true) reads the whole file, and no frame may hold a single reddish pixel.
		for (int i = 0; i < reader.getNumImages(true); i++) assertEquals(0, count(reader.read(i), -1));
	}

	@Test(timeout = 60000)
	public void aDraggedSelectionIsHighlightedWhileEditing() throws Exception {
		final VisualTextBox t = addText();
		type("Hello quick wrold text");
		// Highlight pixels already in view, counted before the drag.
		int before = count(shown(), SystemColor.textHighlight.getRGB() & 0xffffff);
		edit(new Runnable() {
			public void run() {
				Component content = w.getVisualCanvasPanel().getContentPanel();
				Rectangle2D r = t.getBounds();
				// The drag runs from 10 to 90 canvas units right of the box's left edge, 20 below
				// its top, so it crosses the typed text.
				mouse(content, MouseEvent.MOUSE_PRESSED, new Point2D.Double(r.getX() + 10, r.getY() + 20));
				mouse(content, MouseEvent.MOUSE_DRAGGED, new Point2D.Double(r.getX() + 90, r.getY() + 20));
				mouse(content, MouseEvent.MOUSE_RELEASED, new Point2D.Double(r.getX() + 90, r.getY() + 20));
			}
		});
		assertTrue(t.getSelection()[0] != t.getSelection()[1]);
		// The selection must add more than 500 highlight pixels.
		assertTrue(count(shown(), SystemColor.textHighlight.getRGB() & 0xffffff) > before + 500);
	}

	@Test(timeout = 60000)
	public void undoAndRedoAfterTypingGiveTheNewBoxBackAtItsSize() throws Exception {
		VisualTextBox t = addText();
		String text = t.getText();
		// The font size of the first character, kept so the box can be checked against it later.
		Object size = t.getTextBox().getAttributes(0).getAttribute(StyleConstants.FontSize);
		type("abc");
		assertEquals("abc", t.getText());
		// Undo the typing, redo it, undo it again, undo the Add text, then redo the Add text: the
		// box ends as first added, with no typing.
		AbstractAction[] round = { w.actions.undo, w.actions.redo, w.actions.undo, w.actions.undo, w.actions.redo };
		for (int i = 0; i < round.length; i++) press(round[i]);
		// The box is looked up again, because the one that comes back need not be the same object.
		t = (VisualTextBox) w.getCanvas().getChildAt(0);
		assertEquals(text, t.getText());
		assertEquals(size, t.getTextBox().getAttributes(0).getAttribute(StyleConstants.FontSize));
	}
}
