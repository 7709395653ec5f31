/*
 * Checks the page panel's zoom: zoom to fit scales a 400 by 300 page into a 300 by 150 viewport,
 * points convert between page and screen both ways, named zoom levels set the factor, and zoomIn
 * and zoomOut move between steps. Preferences are initialised once before the test.
 */
package com.t4l.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScrollablePreviewTest {

	@BeforeClass
	public static void preferences() {
		// The preference files are named before any panel is built.
		PreferenceManager.initialize("ScrollablePreviewTest.pref", "sysclock.cfg");
	}

	/** The zoom buttons and menu items of both programs zoom the page panel this way. */
	@Test
	public void zoomModesFitThePageAndPointsMapBothWays() throws Exception {
		VisualCanvasPanel page = new VisualCanvasPanel(new SimpleDocumentEditor(), new VisualCanvas(Color.white, 400, 300));
		page.getContentPanel().setSize(300, 150);
		// the resize event, handled on the event thread, is over before the zoom is set here
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		page.setZoom("ZOOM TO FIT");
		// Fitting takes the smaller of 300/400 = 0.75 and 150/300 = 0.5.
		assertEquals(0.5, page.getZoom(), 1e-9);
		Point2D screen = page.transformToScreen(new Point2D.Double(400, 300));
		Point2D origin = page.transformToScreen(new Point2D.Double(0, 0));
		// At zoom 0.5 the page's 400 by 300 span covers 200 by 150 screen pixels; the origin is
		// subtracted because the page may be offset on screen.
		assertEquals(200, screen.getX() - origin.getX(), 1e-9);
		assertEquals(150, screen.getY() - origin.getY(), 1e-9);
		Point2D back = page.transformToAbstract(screen);
		assertEquals(400, back.getX(), 1e-9);
		assertEquals(300, back.getY(), 1e-9);

		page.setZoom("ZOOM TO 200");
		assertEquals(2, page.getZoom(), 1e-9);
		// Zooming in from 2 reaches 3, and two steps out from there give 1.5.
		page.zoomIn();
		assertEquals(3, page.getZoom(), 1e-9);
		page.zoomOut();
		page.zoomOut();
		assertEquals(1.5, page.getZoom(), 1e-9);
		// setZoom returns false when the zoom is already 1.5.
		assertFalse(page.setZoom(1.5));
	}
}
