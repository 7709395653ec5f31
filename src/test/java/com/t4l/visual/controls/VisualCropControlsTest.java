/*
 * Puts a 200 x 200 picture at (100, 50) on a 400 x 300 canvas, enters and leaves cropping mode
 * with the picture selected, and checks the result. The selection handles must then span only the
 * kept middle, a click there must select the picture, and a click on the cut-away part must not.
 * click turns a canvas point into a press and a release on the content panel, and selected asks
 * the editor's selection model.
 */
package com.t4l.visual.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

/** Cropping mode on a picture, then the handles and clicks on what is left of it. */
public class VisualCropControlsTest {
	SimpleDocumentEditor editor;
	VisualCanvasPanel vcp;

	/**
	 * The point goes through the panel's current transform, so clicks stay on target at any zoom.
	 * The press carries the button-1 down mask and the release carries none.
	 */
	void click(double x, double y) {
		Component content = vcp.getContentPanel();
		Point2D p = vcp.transformToScreen(new Point2D.Double(x, y));
		int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED };
		for (int i = 0; i < ids.length; i++) {
			content.dispatchEvent(new MouseEvent(content, ids[i], System.currentTimeMillis(), i == 0 ? InputEvent.BUTTON1_DOWN_MASK : 0,
					(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
		}
	}

	/**
	 * The selection array is wrapped as a list only to test membership.
	 */
	boolean selected(Object o) {
		return Arrays.asList(editor.getSelectionModel().getSelection()).contains(o);
	}

	@Test
	public void aCroppedPictureHasItsHandlesAndClicksOnWhatIsShown() throws Exception {
		PreferenceManager.initialize("VisualCropControlsTest.pref", "sysclock.cfg");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				editor = new SimpleDocumentEditor();
				VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300, false);
				vcp = new VisualCanvasPanel(editor, canvas);
				editor.setRepaintable(vcp.getRepaintable());
				vcp.setSize(600, 500);
				vcp.validate();
				VisualImage picture = new VisualImage(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB));
				canvas.add(picture, false);
				picture.setBounds(new Rectangle2D.Double(100, 50, 200, 200));
				editor.getSelectionModel().setSingleSelection(picture);
				// cropping mode starts with the middle of the picture: 40..160 of its 200
				vcp.setMode(VisualCanvasPanel.CROPPING_MODE);
				vcp.setMode(VisualCanvasPanel.NO_MODE);

				Rectangle2D handles = VisualTransformControls.getSelectionBounds(vcp);
				assertEquals(140, handles.getX(), .5);
				assertEquals(90, handles.getY(), .5);
				assertEquals(120, handles.getWidth(), .5);
				assertEquals(120, handles.getHeight(), .5);

				// The canvas is selected before each click, so a selected picture afterwards can
				// only come from the click.
				editor.getSelectionModel().setSingleSelection(canvas);
				click(150, 100);
				assertTrue(selected(picture));
				editor.getSelectionModel().setSingleSelection(canvas);
				// (280, 230) lies on the picture's full 100..300 by 50..250 but outside the kept
				// 140..260 by 90..210, so it must not select the picture.
				click(280, 230);
				assertFalse(selected(picture));
			}
		});
	}
}
