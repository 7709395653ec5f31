/*
 * A paint well tied to an ApplicationFrame: when it samples a screen point over the frame's canvas
 * and finds a Fillable component there, it takes that component's fill instead of the screen
 * sample.
 */
package com.t4l.doc.swing;

import com.t4l.awt.Fillable;
import com.t4l.swing.PaintWell;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

public class ApplicationFrameColorWell extends PaintWell {
	/**
	 * The frame whose canvas panel is searched when sampling; each constructor sets it after the
	 * superclass constructor runs.
	 */
	ApplicationFrame frame = null;
	public ApplicationFrameColorWell(ApplicationFrame frame, Color color) {
		super(color);
		this.frame = frame;
	}

		
	public ApplicationFrameColorWell(ApplicationFrame frame, Color color, boolean clickable) {
		super(color, clickable);
		this.frame = frame;
	}



	public ApplicationFrameColorWell(ApplicationFrame frame, Color color, boolean clickable, int width, int height) {
		super(color, clickable, width, height);
		this.frame = frame;
	}




	/**
	 * The screen point is first mapped into the canvas panel's pixel space and then into abstract
	 * canvas coordinates, because getComponentAtPoint works in abstract coordinates; a hit that is
	 * not Fillable, or no hit, falls back to the superclass.
	 */
	protected Paint getScreenPixelColor(int x, int y) {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();					
		Point point = new Point(x,y);
		SwingUtilities.convertPointFromScreen(point, vcp);
		Point2D point2 = new Point2D.Double(point.x, point.y);
		point2 = vcp.transformToAbstract(point2);
		VisualComponent component = vcp.getComponentAtPoint(point2, false, 0, false, false, false, false);
		if(component instanceof Fillable) {
			return ((Fillable)component).getFill();
		} else {
			return super.getScreenPixelColor(x, y);
		}
	}

}
