package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.doc.SelectionModel;
import com.t4l.html.Hyperlink;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.AbstractModeListener;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * The listener a VisualCanvasPanel's content panel normally sends its events to. It hands each
 * event to the panel's controls (last first), then to the listener of the current mode; what is
 * left selects (click), moves (drag) and nudges (arrow keys) members, or follows links while
 * playing. The document editor keeps it under KEY, so that controls which take over the events
 * for a while (cropping) can hand on what they do not use.
 */
public class NormalVCPListener implements MouseListener, MouseMotionListener, KeyListener {

	public static final String KEY = "normal vcp listener key";

	final VisualCanvasPanel vcp;

	public NormalVCPListener(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	/**
	 * Paints the controls of the component c.
	 * @return true if any control painted.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, float tick, VisualCanvasPanel panel, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (panel.getMode() == VisualCanvasPanel.PLAYBACK_MODE || c == null) return false;
		boolean b = false;
		VisualComponentControls[] controls = panel.getVisualComponentControls();
		for (int i = 0; i < controls.length; i++) {
			g.setTransform(abstractTransform);
			b = controls[i].paint(g, c, screenTransform, abstractTransform) || b;
		}
		return b;
	}

	Point2D dragStart;
	Object eventKey;
	/** The control that consumed the last event offered, or null. */
	VisualComponentControls consumer;

	boolean offer(AWTEvent e, Point2D p) {
		consumer = null;
		AffineTransform screen = vcp.getScreenTransform();
		AffineTransform abs = new AffineTransform(screen);
		abs.concatenate(vcp.calculateTransform());
		boolean playing = vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE;
		if (!playing || p != null) {
			// the event is offered for each member under the point, innermost first, then for each
			// selected member (a key event also for the members inside it), then for none; while
			// playing, only to the controls the point lies on (an animation's buttons)
			Vector members = new Vector();
			for (DocumentNode n = vcp.getComponentAtPoint(p, false, Integer.MAX_VALUE, true, false, false, false); n instanceof VisualMember; n = n.getParent()) {
				members.add(n);
			}
			DocumentNode[] selection = vcp.getSelectionModel().getSelection(VisualMember.class);
			for (int i = 0; i < selection.length; i++) {
				addMembers(members, selection[i], p == null);
			}
			members.add(null);
			VisualComponentControls[] c = vcp.getVisualComponentControls();
			for (int j = 0; j < members.size(); j++) {
				for (int i = c.length - 1; i >= 0; i--) {
					if ((!playing || c[i].contains((VisualMember) members.get(j), p))
							&& c[i].processEvent(e, (VisualMember) members.get(j), p, screen, abs)) {
						consumer = c[i];
						for (int k = 0; k < c.length; k++) {
							if (k != i) c[k].eventWasConsumed(e);
						}
						return true;
					}
				}
			}
		}
		AbstractModeListener[] l = vcp.getModeListeners();
		for (int i = 0; i < l.length; i++) {
			if (l[i].isActive() && l[i].processEvent(e, p)) return true;
		}
		return false;
	}

	/** Adds the member, after the members inside it when inside is true, unless it is there. */
	private static void addMembers(Vector v, DocumentNode m, boolean inside) {
		for (int i = 0; inside && i < m.getChildCount(); i++) {
			addMembers(v, m.getChildAt(i), true);
		}
		if (m instanceof VisualMember && !v.contains(m)) v.add(m);
	}

	Point2D abstractPoint(MouseEvent e) {
		return vcp.transformToAbstract(e.getPoint());
	}

	public void mousePressed(MouseEvent e) {
		vcp.getContentPanel().requestFocus();
		Point2D p = abstractPoint(e);
		if (offer(e, p)) return;
		VisualComponent c = vcp.getComponentAtPoint(p, true, 0, false, false, false, false);
		// the playback view has its own menu (the camera's, in the animation program)
		if (VisualCanvasPanel.isPopupTrigger(e) && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			vcp.showContextualMenu(vcp.getMode(), c, e);
			return;
		}
		if (vcp.getMode() != VisualCanvasPanel.NO_MODE) return;
		if (VisualCanvasPanel.isPopupTrigger(e)) {
			vcp.showContextualMenu(vcp.getMode(), c, e);
			return;
		}
		SelectionModel s = vcp.getSelectionModel();
		if (c instanceof VisualMember && (e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
			if (s.contains(c)) s.removeObject(c);
			else s.addObject(c);
		} else if (c != null && !s.contains(c)) {
			s.setSingleSelection(c);
		}
		dragStart = p;
		eventKey = new Long(e.getWhen());
	}

	public void mouseDragged(MouseEvent e) {
		Point2D p = abstractPoint(e);
		if (offer(e, p)) return;
		if (dragStart == null || vcp.getMode() != VisualCanvasPanel.NO_MODE) return;
		DocumentNode[] members = vcp.getSelectionModel().getSelection(VisualMember.class);
		if (members.length == 0) return;
		double dx = p.getX() - dragStart.getX(), dy = p.getY() - dragStart.getY();
		if (dx == 0 && dy == 0) return;
		try {
			vcp.getActionManager().perform(new TranslateAction(vcp.getDocumentEditor(), members, dx, dy, eventKey));
			dragStart = p;
		} catch (LockedException ex) {
			dragStart = null;
		}
	}

	public void mouseReleased(MouseEvent e) {
		Point2D p = abstractPoint(e);
		dragStart = null;
		if (offer(e, p)) return;
		if (VisualCanvasPanel.isPopupTrigger(e) && vcp.getMode() == VisualCanvasPanel.NO_MODE) {
			vcp.showContextualMenu(vcp.getMode(), vcp.getComponentAtPoint(p, true, 0, false, false, false, false), e);
		}
	}

	public void mouseClicked(MouseEvent e) {
		Point2D p = abstractPoint(e);
		if (offer(e, p)) return;
		if (vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			VisualComponent c = vcp.getComponentAtPoint(p, false, 0, true, false, false, false);
			Hyperlink link = c == null ? null : c.getLink(p);
			if (link != null) vcp.gotoLink(link);
		}
	}

	public void mouseMoved(MouseEvent e) {
		Point2D p = abstractPoint(e);
		if (offer(e, p) && consumer == null) return;
		// the control that took the move (a handle under the mouse) chooses the cursor
		Cursor cursor = consumer == null ? null : consumer.getCursor(e, p);
		if (cursor == null && vcp.getMode() == VisualCanvasPanel.PLAYBACK_MODE) {
			VisualComponent v = vcp.getComponentAtPoint(p, false, 0, true, false, false, false);
			if (v != null && v.getLink(p) != null) cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			VisualComponentControls[] c = vcp.getVisualComponentControls();
			for (int i = c.length - 1; cursor == null && i >= 0; i--) {
				if (c[i].contains(v, p)) cursor = c[i].getCursor(e, p);
			}
		}
		vcp.getContentPanel().setCursor(cursor == null ? Cursor.getDefaultCursor() : cursor);
	}

	public void mouseEntered(MouseEvent e) {
		offer(e, abstractPoint(e));
	}

	public void mouseExited(MouseEvent e) {
		offer(e, abstractPoint(e));
	}

	public void keyPressed(KeyEvent e) {
		if (offer(e, null)) return;
		if (vcp.getMode() != VisualCanvasPanel.NO_MODE) return;
		int step = e.isShiftDown() ? 10 : 1;
		double dx = 0, dy = 0;
		switch (e.getKeyCode()) {
			case KeyEvent.VK_LEFT: dx = -step; break;
			case KeyEvent.VK_RIGHT: dx = step; break;
			case KeyEvent.VK_UP: dy = -step; break;
			case KeyEvent.VK_DOWN: dy = step; break;
			default: return;
		}
		DocumentNode[] members = vcp.getSelectionModel().getSelection(VisualMember.class);
		if (members.length == 0) return;
		try {
			vcp.getActionManager().perform(new TranslateAction(vcp.getDocumentEditor(), members, dx, dy, "nudge"));
			e.consume();
		} catch (LockedException ex) {
		}
	}

	public void keyReleased(KeyEvent e) {
		offer(e, null);
	}

	public void keyTyped(KeyEvent e) {
		offer(e, null);
	}
}
