/*
 * Builds a 400 x 300 canvas in a 600 x 500 panel zoomed to 2, adds an HTML text box turned a
 * quarter turn about its own centre, and clicks that centre. It then checks that the box's HTML
 * pane lies on screen exactly where the box's turned top-left corner is drawn. Everything runs in
 * one invokeAndWait, so the two points are filled on the event thread and compared afterwards.
 */
package com.t4l.visual.controls;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

/** A turned text box clicked on a zoomed canvas: its text sits on screen where the box is drawn. */
public class HTMLControllerTest {
	/**
	 * Screen points, filled on the event thread and read only after invokeAndWait returns: where
	 * the corner is drawn, and where the HTML pane actually lies.
	 */
	Point shown, located;

	@Test
	public void aTurnedTextBoxIsLocatedWhereItIsDrawn() throws Exception {
		PreferenceManager.initialize("HTMLControllerTest.pref", "sysclock.cfg");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300, false);
				VisualCanvasPanel vcp = new VisualCanvasPanel(new SimpleDocumentEditor(), canvas);
				vcp.setSize(600, 500);
				vcp.validate();
				vcp.setZoom(2);
				VisualHTMLTextBox box = new VisualHTMLTextBox();
				canvas.add(box, false);
				box.setBounds(new Rectangle2D.Double(100, 50, 200, 100));
				// The turn is about (200, 100), the centre of the bounds 100..300 by 50..150, so
				// the box stays centred there. With y down, the corner (100, 50) goes to (250, 0).
				box.setValue(VisualMember.TRANSFORM_KEY, AffineTransform.getRotateInstance(Math.PI / 2, 200, 100));
				Component content = vcp.getContentPanel();
				// The centre is fixed by the turn, so a click there hits the box whatever its
				// angle.
				Point2D centre = vcp.transformToScreen(new Point2D.Double(200, 100));
				int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED };
				for (int i = 0; i < ids.length; i++) {
					content.dispatchEvent(new MouseEvent(content, ids[i], System.currentTimeMillis(), i == 0 ? InputEvent.BUTTON1_DOWN_MASK : 0,
							(int) Math.round(centre.getX()), (int) Math.round(centre.getY()), 1, false, MouseEvent.BUTTON1));
				}
				Rectangle2D r = box.getUntransformedBounds();
				Point2D corner = vcp.transformToScreen(box.getTransform().transform(new Point2D.Double(r.getX(), r.getY()), null));
				shown = new Point((int) Math.round(corner.getX()), (int) Math.round(corner.getY()));
				// convertPointToScreen changes shown in place, from content-panel pixels to the
				// screen pixels that getLocationOnScreen reports.
				SwingUtilities.convertPointToScreen(shown, content);
				located = box.getHTMLPane().getLocationOnScreen();
			}
		});
		assertEquals(shown, located);
	}
}
