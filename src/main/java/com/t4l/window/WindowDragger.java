/*
 * Moves a component's window as the mouse drags across the component. A press records the screen
 * point, and each drag shifts the window by the distance moved since that point, then records the
 * new one. Screen coordinates are used because the component moves with its window.
 */
package com.t4l.window;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.SwingUtilities;

/**
 * Lets the user move a component's window by dragging anywhere on the component.
 */
public class WindowDragger {
	Point lastScreenPoint;

	public WindowDragger(final Component c) {
		c.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				lastScreenPoint = e.getLocationOnScreen();
			}

			public void mouseReleased(MouseEvent e) {
				lastScreenPoint = null;
			}
		});
		c.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				Window w = SwingUtilities.getWindowAncestor(c);
				if (w == null || lastScreenPoint == null)
					return;
				Point p = e.getLocationOnScreen();
				// For example, a press at (100,100) and a drag to (110,95) moves the window 10
				// right and 5 up.
				w.setLocation(w.getX() + p.x - lastScreenPoint.x, w.getY() + p.y - lastScreenPoint.y);
				lastScreenPoint = p;
			}
		});
	}
}
