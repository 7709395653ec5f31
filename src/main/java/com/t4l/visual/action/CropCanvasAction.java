/*
 * Passes the canvases to ChangeObjectsAction with a runnable that moves each canvas's contents by
 * the negative of the rectangle's corner and then sets the canvas size to the rectangle's size.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.geom.RectangularTransform;
import com.t4l.visual.VisualCanvas;

import java.awt.geom.Rectangle2D;

/** Cuts every canvas down to the rectangle: its contents move with the rectangle's corner. */
public class CropCanvasAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public CropCanvasAction(DocumentEditor docEditor, final VisualCanvas[] canvases, final Rectangle2D r) throws LockedException {
		super(docEditor, canvases, new Runnable() {
			public void run() {
				for (int i = 0; i < canvases.length; i++) {
					// Example: for a rectangle at (50, 20) the contents move by (-50, -20), so
					// what sat at the rectangle's corner ends up at the canvas origin.
					canvases[i].moveContents(new RectangularTransform(1, 1, -r.getX(), -r.getY()));
					// The double sizes are narrowed to float for the canvas.
					canvases[i].setWidth((float) r.getWidth());
					canvases[i].setHeight((float) r.getHeight());
				}
			}
		});
	}
}
