package com.t4l.swing;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A color well that can also hold other paints (gradients, textures). Dragging from the well and
 * releasing the mouse elsewhere on the screen picks up the paint under the mouse.
 */
public class PaintWell extends ColorWell {
	boolean supportsPaints = true;

	public PaintWell(Color c) {
		super(c);
		initialize();
	}

	public PaintWell(Color c, boolean clickable) {
		super(c, clickable);
		initialize();
	}

	public PaintWell(Color c, boolean clickable, int width, int height) {
		super(c, clickable, width, height);
		initialize();
	}

	private void initialize() {
		MouseAdapter eyedropper = new MouseAdapter() {
			boolean dragging = false;

			public void mouseDragged(MouseEvent e) {
				if (!dragging && isEnabled()) {
					dragging = true;
					button.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (!dragging)
					return;
				dragging = false;
				button.setCursor(Cursor.getDefaultCursor());
				if (button.contains(e.getPoint()))
					return;
				Point p = new Point(e.getPoint());
				SwingUtilities.convertPointToScreen(p, button);
				Paint picked = getScreenPixelColor(p.x, p.y);
				if (picked != null && !picked.equals(paint)) {
					setPaint(picked);
					if (paint == picked)
						fireActionListeners();
				}
			}
		};
		button.addMouseListener(eyedropper);
		button.addMouseMotionListener(eyedropper);
	}

	/**
	 * @return the paint at a point of the screen; a color if only colors are supported.
	 */
	protected Paint getScreenPixelColor(int x, int y) {
		try {
			return new Robot().getPixelColor(x, y);
		} catch (AWTException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	public void setSupportsPaints(boolean b) {
		supportsPaints = b;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * A paint that is not a color is kept only if this well supports paints.
	 */
	public void setPaint(Paint p) {
		if (p instanceof Color || supportsPaints) {
			paint = p;
			button.repaint();
		}
	}
}
