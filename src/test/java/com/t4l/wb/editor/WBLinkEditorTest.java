/*
 * Builds a frame whose first page holds two blue rectangles, each linked to the next page with a
 * different delay, and selects both at once. It then waits for the action manager to drain and for
 * the event queue to flush. Finally it checks that each link still has its own delay.
 */
package com.t4l.wb.editor;

import static org.junit.Assert.assertEquals;

import com.t4l.html.Hyperlink;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.wb.WebBlenderFrame;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The link options of the web-site program's window. */
public class WBLinkEditorTest {
	static WebBlenderFrame frame;

	/**
	 * Each shape is an 80 by 60 rectangle at (x, 100) with a LINK_NEXT hyperlink; only the delay
	 * differs between the two shapes.
	 */
	static VisualShape linked(double x, float delay) {
		VisualShape shape = new VisualShape(new Rectangle2D.Double(x, 100, 80, 60));
		shape.setFill(Color.blue);
		shape.setLink(new Hyperlink(Hyperlink.LINK_NEXT, null, delay, true, null, true));
		return shape;
	}

	/** Selecting two links that follow after different delays leaves each delay as it was. */
	@Test(timeout = 60000)
	public void selectingLinksKeepsTheirDelays() throws Exception {
		Class.forName("com.t4l.wb.WebBlender");
		final VisualShape first = linked(100, 2);
		final VisualShape second = linked(300, 5);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvasGroup pages = new VisualCanvasGroup(true);
				VisualCanvas page = new VisualCanvas(Color.white, 768, 1024);
				page.add(first, false);
				page.add(second, false);
				pages.add(page);
				pages.add(new VisualCanvas(Color.white, 768, 1024));
				frame = new WebBlenderFrame();
				frame.loadDocument(pages, null);
				frame.getSelectionModel().setSelection(new DocumentNode[] { first, second });
			}
		});
		while (frame.getActionManager().getPendingActionCount() > 0) Thread.sleep(20);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// Compared with zero tolerance, so any change to a delay fails the test.
		assertEquals(2f, first.getLink().getDelay(), 0);
		assertEquals(5f, second.getLink().getDelay(), 0);
	}
}
