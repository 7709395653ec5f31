/*
 * Runs MARQUEE_MODE's mouse handling: a press starts a rectangle at the point, each drag stretches
 * it and repaints, and the release selects the unlocked members of the current canvas that the
 * rectangle touches. The rectangle lives in start and marquee, which paint reads; start is cleared
 * on release, while marquee is kept until the mode is left.
 */
package com.t4l.visual.controls;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.AbstractModeListener;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * In MARQUEE_MODE a drag draws a rectangle, and the unlocked members it touches become the
 * selection when the mouse is released.
 */
public class MarqueeListener extends AbstractModeListener {

	private Point2D start;
	private Rectangle2D marquee;

	public MarqueeListener(VisualCanvasPanel vcp) {
		super(vcp);
	}

	public int getMode() {
		return VisualCanvasPanel.MARQUEE_MODE;
	}

	/** Whether the last marquee selected any member. */
	public boolean hasSelection() {
		// marquee is kept after release, so this is false only before the first press or after
		// leaving the mode, or when no member is selected.
		return marquee != null && vcp.getSelectionModel().getSelection(VisualMember.class).length > 0;
	}

	public boolean processEvent(AWTEvent e, Point2D p) {
		// Key events and events with no abstract point are not taken, so other listeners get them.
		if (!(e instanceof MouseEvent) || p == null) return false;
		MouseEvent m = (MouseEvent) e;
		if (m.getID() == MouseEvent.MOUSE_PRESSED) {
			start = p;
			marquee = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
			return true;
		} else if (m.getID() == MouseEvent.MOUSE_DRAGGED && start != null) {
			// setFrameFromDiagonal orders the corners, so a drag up or left still gives a positive
			// size: start (10,10) and p (4,20) give x 4, width 6, height 10.
			marquee.setFrameFromDiagonal(start, p);
			vcp.getRepaintable().repaintAll();
			return true;
		} else if (m.getID() == MouseEvent.MOUSE_RELEASED && start != null) {
			start = null;
			VisualCanvas c = vcp.getCanvas();
			Vector v = new Vector();
			// Only direct children of the canvas are tested; with no canvas the selection is set
			// to an empty array.
			for (int i = 0; c != null && i < c.getChildCount(); i++) {
				DocumentNode n = c.getChildAt(i);
				if (n instanceof VisualMember && !((VisualMember) n).isLocked() && ((VisualMember) n).intersects(marquee)) {
					v.add(n);
				}
			}
			vcp.getSelectionModel().setSelection((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
			vcp.getRepaintable().repaintAll();
			return true;
		}
		return false;
	}

	public void paint(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// start is null once the mouse is released, so the outline shows only during a drag.
		if (start == null || marquee == null) return;
		g.setStroke(new BasicStroke(0, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0));
		g.setColor(Color.darkGray);
		g.draw(marquee);
	}

	public void modeChanged(int oldMode, int newMode) {
		// State is dropped only when leaving marquee mode.
		if (oldMode == getMode()) {
			start = null;
			marquee = null;
		}
	}
}
