package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.geom.RectangularTransform;
import com.t4l.visual.VisualCanvas;

import java.awt.geom.Rectangle2D;

/**
 * Gives canvases a new size. With SCALE the contents are scaled with the canvas; with
 * KEEP_CONTENTS they keep their size and stay at the anchor: 1 to 9 in reading order, from the
 * top left (1) through the middle (5) to the bottom right (9).
 */
public class ResizeCanvasAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public static final int KEEP_CONTENTS = 0;
	public static final int SCALE = 1;

	final Object eventKey;

	/**
	 * @param dpi the resolution the size is converted to pixels at.
	 */
	public ResizeCanvasAction(DocumentEditor docEditor, final VisualCanvas[] canvases, MeasuredDimension2D size, final int type,
			final int anchor, float dpi, Object eventKey) throws LockedException {
		super(docEditor, canvases, null);
		this.eventKey = eventKey;
		final MeasuredDimension2D pixels = (MeasuredDimension2D) size.clone();
		pixels.setUnits(0, dpi);
		runnable = new Runnable() {
			public void run() {
				for (int i = 0; i < canvases.length; i++) {
					VisualCanvas c = canvases[i];
					Rectangle2D oldRect = new Rectangle2D.Double(0, 0, c.getWidth(), c.getHeight());
					Rectangle2D newRect = new Rectangle2D.Double(0, 0, pixels.getWidth(), pixels.getHeight());
					if (type == SCALE) {
						c.transformContents(new RectangularTransform(oldRect, newRect));
					} else {
						int column = (anchor - 1) % 3, row = (anchor - 1) / 3;
						double dx = (newRect.getWidth() - oldRect.getWidth()) * column / 2;
						double dy = (newRect.getHeight() - oldRect.getHeight()) * row / 2;
						c.moveContents(new RectangularTransform(1, 1, dx, dy));
					}
					c.setWidth((float) pixels.getWidth());
					c.setHeight((float) pixels.getHeight());
				}
			}
		};
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof ResizeCanvasAction) || eventKey == null) return false;
		ResizeCanvasAction earlier = (ResizeCanvasAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		before = earlier.before;
		return true;
	}
}
