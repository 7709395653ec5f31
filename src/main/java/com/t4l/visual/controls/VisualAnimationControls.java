package com.t4l.visual.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The play, pause and stop buttons of animation members while the page plays: a click on one
 * plays, pauses or stops the member.
 */
public class VisualAnimationControls extends VisualComponentControls {

	final VisualCanvasPanel vcp;
	final DocumentEditor docEditor;

	public VisualAnimationControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE && c instanceof VisualAnimationMember
				&& ((VisualAnimationMember) c).getControlAt(p) != -1;
	}

	/** Nothing is held between events. */
	public void eventWasConsumed(AWTEvent e) {
	}

	/** The buttons are part of the member's own picture. */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		return false;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (e.getID() != MouseEvent.MOUSE_PRESSED || !contains(m, p)) return false;
		VisualAnimationMember a = (VisualAnimationMember) m;
		switch (a.getControlAt(p)) {
			case 0: a.start(); break;
			case 1: a.pause(); break;
			default: a.stop();
		}
		vcp.getRepaintable().repaint(a);
		return true;
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		VisualComponent c = vcp.getComponentAtPoint(p, false, 0, true, false, false, false);
		return contains(c, p) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null;
	}
}
