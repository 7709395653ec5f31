/*
 * Drives one shared WebBlenderFrame from JUnit tests. Each step runs on the Swing event thread,
 * synthetic mouse events are sent at page coordinates, and pixels are read back from the painted
 * preview. openASite builds the site once and moves a link member from a throwaway page onto page
 * 1. It also adds a 20 by 10 red image scaled to 200 by 100 and loads everything into the frame.
 * Every test reuses the static frame, preview, pages and picture, so the tests that add a member
 * remove it and the animation tests switch animation off again. The helpers map page points
 * through transformToScreen, so the same page coordinates work at any zoom.
 */
package com.t4l.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.awt.ArrowStroke;
import com.t4l.awt.CoolShapes;
import com.t4l.editor.ObjAnimationPropertiesEditor;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web-site program's page view as a user works in it: drawing, links, the rollover and pressed
 * looks and page turning while playing, motion paths, zoom. The site: page 1 holds a text box
 * linking to the next page, an e-mail link and a red picture; page 2 a text box linking back.
 */
public class WebBlenderPreviewTest {
	/**
	 * Created once on the event thread in openASite and shared by every test.
	 */
	static WebBlenderFrame frame;
	static VisualCanvasPanel preview;
	static VisualCanvas page1, page2;
	/**
	 * The red image member on page 1; tests change its looks and its animation settings.
	 */
	static VisualImage picture;

	/**
	 * Runs the job synchronously on the event thread and rethrows the job's own exception, so a
	 * failed assertion inside the Runnable surfaces as that AssertionError instead of being
	 * wrapped in InvocationTargetException.
	 */
	static void edt(Runnable job) throws Throwable {
		try {
			SwingUtilities.invokeAndWait(job);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@BeforeClass
	public static void openASite() throws Throwable {
		// Initialising the application class here lets its static setup run before any frame is
		// built.
		Class.forName("com.t4l.wb.WebBlender");
		edt(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = WebBlenderFrameTest.site();
				page1 = pages.getCanvas(0);
				page2 = pages.getCanvas(1);
				// Only the first child of the helper's page is used; it is detached and added to
				// page 1 at bounds 50..450 by 200..300, which cover the point (60, 220) that the
				// e-mail test clicks.
				VisualMember mail = (VisualMember) WebBlenderFrameTest.page("Write to me", "teacher@example.org").getChildAt(0);
				mail.removeFromParent();
				page1.add(mail, false);
				mail.setBounds(new Rectangle2D.Double(50, 200, 400, 100));
				// A pure red image that setBounds later stretches to 200 by 100 at (100, 400), so
				// the page points (150, 450) and (200, 450) fall inside it while (450, 450) and
				// (10, 600) do not.
				BufferedImage red = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < 20; x++)
					for (int y = 0; y < 10; y++)
						red.setRGB(x, y, 0xff0000);
				picture = new VisualImage(red);
				page1.add(picture, false);
				picture.setBounds(new Rectangle2D.Double(100, 400, 200, 100));
				frame = new WebBlenderFrame();
				frame.loadDocument(pages, null);
				frame.pack();
				frame.setVisible(true);
				preview = frame.getPreview();
			}
		});
	}

	/**
	 * Calls the action directly with a fresh event with id 0 and a null command, bypassing menus
	 * and key bindings.
	 */
	static void perform(AbstractAction a) {
		a.actionPerformed(new ActionEvent(a, 0, null));
	}

	/** Shows the page as the page list does, in the mode. */
	static void show(VisualCanvas page, int mode) {
		// Any mode other than PLAYBACK_MODE selects edit mode; for example, NO_MODE performs
		// modeEdit. The assertion confirms that selecting the page switched the preview to it
		// before the method returns.
		perform(mode == VisualCanvasPanel.PLAYBACK_MODE ? frame.actions.modePlayback : frame.actions.modeEdit);
		frame.getSelectionModel().setSingleSelection(page);
		assertSame(page, preview.getCanvas());
	}

	/** A mouse event at the point (x, y) of the page. */
	static void mouse(int id, double x, double y) {
		Component content = preview.getContentPanel();
		Point2D p = preview.transformToScreen(new Point2D.Double(x, y));
		// The left-button mask is set only for press and drag, and the button field is 0 for move
		// and drag and BUTTON1 otherwise, as AWT reports real left-button input.
		int down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		// Screen coordinates are rounded to the nearest pixel, and the event goes straight to the
		// content panel with click count 1 and no popup trigger.
		content.dispatchEvent(new MouseEvent(content, id, System.currentTimeMillis(), down, (int) Math.round(p.getX()),
				(int) Math.round(p.getY()), 1, false, id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? 0 : MouseEvent.BUTTON1));
	}

	/**
	 * Press, release, then click, the sequence a real click produces.
	 */
	static void click(double x, double y) {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
		mouse(MouseEvent.MOUSE_CLICKED, x, y);
	}

	/** The colour the page view shows at the point (x, y) of the page. */
	static int shown(double x, double y) {
		Component content = preview.getContentPanel();
		// Paints the whole content panel into a fresh offscreen image at its current size on each
		// call, so the colour reflects the preview's present state, including any rollover look or
		// animation offset.
		BufferedImage bi = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		content.paint(g);
		g.dispose();
		Point2D p = preview.transformToScreen(new Point2D.Double(x, y));
		// Unlike mouse, this truncates the screen point instead of rounding it. The alpha byte is
		// masked off so results compare with plain 0xRRGGBB values such as 0xff0000.
		return bi.getRGB((int) p.getX(), (int) p.getY()) & 0xffffff;
	}

	@Test
	public void aLineArrowIsDrawnWithItsHeads() throws Throwable {
		edt(new Runnable() {
			public void run() {
				// If no global shape is named line_arrow2, no shape mode is set and no arrow is
				// drawn.
				show(page2, VisualCanvasPanel.NO_MODE);
				VisualShape[] shapes = CoolShapes.global.getVisualShapes();
				for (int i = 0; i < shapes.length; i++) {
					if ("line_arrow2".equals(shapes[i].getName())) preview.setShapeMode((VisualShape) shapes[i].cloneNode());
				}
				// Dragging from (100, 300) to (300, 400) draws the shape, which is read back as
				// page 2's last child.
				mouse(MouseEvent.MOUSE_PRESSED, 100, 300);
				mouse(MouseEvent.MOUSE_DRAGGED, 300, 400);
				mouse(MouseEvent.MOUSE_RELEASED, 300, 400);
				VisualShape arrow = (VisualShape) page2.getChildAt(page2.getChildCount() - 1);
				// Leaving the drawing mode and removing the arrow before the assertion keeps page
				// 2 unchanged for the other tests even when the assertion fails.
				preview.setMode(VisualCanvasPanel.NO_MODE);
				arrow.removeFromParent();
				assertTrue(arrow.getStroke() instanceof ArrowStroke);
			}
		});
	}

	@Test
	public void anEMailLinkOpensItsMailtoAddress() throws Throwable {
		// The assertion expects this file in the home folder to hold the opened address, so it is
		// deleted first so that an earlier run's copy cannot pass the test.
		final File opened = new File(System.getProperty("user.home"), "opened.txt");
		opened.delete();
		edt(new Runnable() {
			public void run() {
				show(page1, VisualCanvasPanel.PLAYBACK_MODE);
				// (60, 220) lies inside the e-mail link's bounds.
				click(60, 220);
			}
		});
		// Read on the test thread after the event-thread job has returned.
		assertEquals("mailto:teacher@example.org", new String(Files.readAllBytes(opened.toPath())).trim());
	}

	@Test
	public void aFileLinkWhoseFileMovedBesideTheProjectOpensItThere() throws Throwable {
		// The link names notes.txt in the moved folder, while the file is written only to the
		// project folder; the expected result is the path of the copy in the project folder.
		final File project = WebBlenderFrameTest.folder("project");
		final File notes = new File(project, "notes.txt");
		Files.write(notes.toPath(), "notes".getBytes());
		final File opened = new File(System.getProperty("user.home"), "opened.txt");
		opened.delete();
		final VisualMember link = (VisualMember) WebBlenderFrameTest.page("Notes", new File(WebBlenderFrameTest.folder("moved"), "notes.txt")).getChildAt(0);
		edt(new Runnable() {
			public void run() {
				link.removeFromParent();
				page2.add(link, false);
				link.setBounds(new Rectangle2D.Double(50, 600, 400, 100));
				// The document's saved file is placed in the project folder, and the finally block
				// restores null so that other tests see an unsaved document with page 2 unchanged.
				frame.fileDocumentEditor.setSavedFile(new File(project, "site.s3s"));
				try {
					show(page2, VisualCanvasPanel.PLAYBACK_MODE);
					// (60, 620) is inside the link's bounds of 50..450 by 600..700.
					click(60, 620);
				} finally {
					link.removeFromParent();
					frame.fileDocumentEditor.setSavedFile(null);
				}
			}
		});
		assertEquals(notes.getAbsolutePath(), new String(Files.readAllBytes(opened.toPath())).trim());
	}

	@Test
	public void whilePlayingAPictureShowsItsRolloverAndPressedLooks() throws Throwable {
		edt(new Runnable() {
			public void run() {
				// The assertions below need only that the rollover look turns the red picture grey
				// and that the pressed look brings its red below 60.
				picture.getLook(VisualMember.MOUSE_ROLLOVER).setFilter(new MultiFilter(0, 0, 0, 0, -1, 0, 0));
				picture.getLook(VisualMember.MOUSE_PRESSED).setFilter(new MultiFilter(0, -1, 0, 0, 0, 0, 0));
				show(page1, VisualCanvasPanel.PLAYBACK_MODE);
				// Moving to (10, 600), outside the picture, first ends any rollover, so the plain
				// red must show.
				mouse(MouseEvent.MOUSE_MOVED, 10, 600);
				assertEquals(0xff0000, shown(200, 450));
				mouse(MouseEvent.MOUSE_MOVED, 200, 450);
				int gray = shown(200, 450);
				// A grey has equal red and blue bytes: 0x808080 gives 0x80 both from & 0xff and
				// from >> 16, while 0xff0000 gives 0 and 0xff and fails.
				assertTrue(gray != 0xff0000 && (gray & 0xff) == (gray >> 16));
				mouse(MouseEvent.MOUSE_PRESSED, 200, 450);
				assertTrue(new Color(shown(200, 450)).getRed() < 60);
				// Release and exit leave the picture un-hovered; the filters stay on its looks for
				// later tests.
				mouse(MouseEvent.MOUSE_RELEASED, 200, 450);
				mouse(MouseEvent.MOUSE_EXITED, 10, 600);
			}
		});
	}

	@Test
	public void aPictureGivenAPathTypeMovesAlongItsPathWhilePlaying() throws Throwable {
		edt(new Runnable() {
			public void run() {
				show(page1, VisualCanvasPanel.NO_MODE);
				// Every path type must produce a path; the last one set, line, stays in place for
				// playback.
				String[] types = { "objAnimProps.path.arc", "objAnimProps.path.oval", "objAnimProps.path.rectangle", "objAnimProps.path.line" };
				// Each setting goes through ObjAnimationPropertiesEditor.setValue with the
				// preview's document editor.
				ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "active", Boolean.TRUE, null);
				for (int i = 0; i < types.length; i++) {
					ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "pathType", types[i], null);
					assertNotNull(types[i], picture.getObjectAnimationSequence().getPath());
				}
				// A one-second duration means the 1.5 second sleep below outlasts the motion.
				ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "duration", new Double(1.0), null);
				show(page1, VisualCanvasPanel.PLAYBACK_MODE);
				// When playback starts, the picture still covers (150, 450).
				assertEquals(0xff0000, shown(150, 450));
			}
		});
		// Sleeping off the event thread lets the animation run while the test waits.
		Thread.sleep(1500);
		edt(new Runnable() {
			public void run() {
				// Both points are sampled before animation is switched off, and it is switched off
				// before the assertions, so a failure still leaves the picture inactive. Covering
				// (450, 450) means the line path moved the picture's right edge from 300 to at
				// least 450.
				int start = shown(150, 450), end = shown(450, 450);
				ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "active", Boolean.FALSE, null);
				assertTrue(start != 0xff0000);
				assertEquals(0xff0000, end);
			}
		});
	}

	@Test
	public void aPictureWhosePathIsSetToNoneStaysInPlaceWhilePlaying() throws Throwable {
		edt(new Runnable() {
			public void run() {
				show(page1, VisualCanvasPanel.NO_MODE);
				ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "active", Boolean.TRUE, null);
				ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "pathType", "objAnimProps.path.line", null);
				// Choosing none after line replaces a path that already exists.
				ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "pathType", "objAnimProps.path.none", null);
				ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "duration", new Double(1.0), null);
				show(page1, VisualCanvasPanel.PLAYBACK_MODE);
			}
		});
		Thread.sleep(1500);
		edt(new Runnable() {
			public void run() {
				// This time the picture must still cover (150, 450) and must not reach (450, 450).
				int start = shown(150, 450), end = shown(450, 450);
				ObjAnimationPropertiesEditor.setValue(preview.getDocumentEditor(), picture, "active", Boolean.FALSE, null);
				assertEquals(0xff0000, start);
				assertTrue(end != 0xff0000);
			}
		});
	}

	@Test
	public void pagesTurnAtTheEndsAndBackFromALink() throws Throwable {
		edt(new Runnable() {
			public void run() {
				// Page 2 is the last page, so nextPage leaves the preview where it is.
				show(page2, VisualCanvasPanel.NO_MODE);
				perform(frame.actions.nextPage);
				assertSame(page2, preview.getCanvas());
				show(page1, VisualCanvasPanel.PLAYBACK_MODE);
				// (60, 70) must hit page 1's text box that links to the next page.
				click(60, 70);
				assertSame(page2, preview.getCanvas());
				perform(frame.actions.prevPage);
				assertSame(page1, preview.getCanvas());
				// On the first page, prevPage leaves the preview unchanged.
				perform(frame.actions.prevPage);
				assertSame(page1, preview.getCanvas());
			}
		});
	}

	@Test
	public void fitAndFitWidthApplyAfterATypedZoom() throws Throwable {
		edt(new Runnable() {
			public void run() {
				show(page1, VisualCanvasPanel.NO_MODE);
				// The fit level is recorded so the test can check that performing the action again
				// restores it after a typed zoom of 150, which the preview shows as 1.5.
				perform(frame.actions.zoomToFit);
				double fit = preview.getZoom();
				frame.zoomSpinner.setValue(new Integer(150));
				assertEquals(1.5, preview.getZoom(), 1e-6);
				perform(frame.actions.zoomToFit);
				assertEquals(fit, preview.getZoom(), 1e-6);
				perform(frame.actions.zoomToWidth);
				double width = preview.getZoom();
				// Typing 150 again after fit width means zoomToWidth must move the zoom back from
				// 1.5. The last assertion rules out either fit level being 1.5 itself, which would
				// let the test pass without any change.
				frame.zoomSpinner.setValue(new Integer(150));
				perform(frame.actions.zoomToWidth);
				assertEquals(width, preview.getZoom(), 1e-6);
				assertTrue(width != 1.5 && fit != 1.5);
			}
		});
	}
}
