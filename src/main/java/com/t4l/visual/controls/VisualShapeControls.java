/*
 * Shows one handle for each point of the one selected shape and lets each be dragged, with the
 * handles of all the shape's paths numbered in a single run. getHandleCount sums the points of
 * every path, and locate turns a handle number back into a path and a point. setHandleAnchor maps
 * the mouse position into the shape's own space before moving the point. The first move of a drag
 * creates dragAction, and finishDrag performs it when the mouse is released or another control
 * consumes the event.
 */
package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Node handles: one handle per point of the selected shape. Dragging a handle moves that point;
 * each drag is one undoable change.
 */
public class VisualShapeControls extends VisualHandleControls {

	/**
	 * The same key registers this object as a panel client property and with the editor, and get
	 * reads it back from the panel.
	 */
	private static final String KEY = "visual shape controls";

	final DocumentEditor docEditor;
	private final Vector changeListeners = new Vector();
	/**
	 * Null between drags. It is set on the first point move of a drag, then performed and cleared
	 * by finishDrag.
	 */
	private ChangeObjectsAction dragAction;

	public VisualShapeControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp);
		this.docEditor = docEditor;
		vcp.putClientProperty(KEY, this);
		docEditor.set(KEY, this);
	}

	/** The node controls of the panel. */
	public static VisualShapeControls get(VisualCanvasPanel vcp) {
		return (VisualShapeControls) vcp.getClientProperty(KEY);
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void setActive(boolean value) {
		// Listeners hear only real changes; setting the same state again notifies no one.
		if (value == isActive()) return;
		super.setActive(value);
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < changeListeners.size(); i++) {
			((ChangeListener) changeListeners.get(i)).stateChanged(e);
		}
	}

	/** The single selected, finished, unlocked shape. */
	protected VisualComponent getComponent() {
		DocumentNode[] s = vcp.getSelectionModel().getSelection();
		// A multiple selection, or a selection that is not a shape, gives no handles.
		if (s.length != 1 || !(s[0] instanceof VisualShape)) return null;
		VisualShape shape = (VisualShape) s[0];
		return shape.isFinished() && !shape.isLocked() ? shape : null;
	}

	protected int getHandleCount() {
		VisualShape s = (VisualShape) getComponent();
		if (s == null) return 0;
		int n = 0;
		// Handles run through all paths in order: paths of 3 and 4 points give 7 handles, numbered
		// 0 to 6.
		for (int i = 0; i < s.getPathCount(); i++) {
			n += s.getPointCount(i);
		}
		return n;
	}

	/** The path and point of a handle. */
	private int[] locate(VisualShape s, int handle) {
		// Handle 5 with paths of 3 and 4 points: 5 is not below 3, so it becomes 2; 2 is below 4,
		// giving {1, 2}. A number past the last point gives null.
		for (int i = 0; i < s.getPathCount(); i++) {
			if (handle < s.getPointCount(i)) return new int[] { i, handle };
			handle -= s.getPointCount(i);
		}
		return null;
	}

	protected Point2D getHandleAnchor(int handle) {
		VisualShape s = (VisualShape) getComponent();
		int[] k = s == null ? null : locate(s, handle);
		// With no shape or an unknown handle, the anchor is the origin.
		if (k == null) return new Point2D.Double();
		Point2D p = s.getPoint(k[0], k[1], null);
		// Points are kept untransformed, so the shape's transform places the handle where the
		// point appears.
		return s.getTransform().transform(p, p);
	}

	protected boolean setHandleAnchor(int handle, float x, float y, boolean shiftModifier) {
		VisualShape s = (VisualShape) getComponent();
		int[] k = s == null ? null : locate(s, handle);
		if (k == null) return false;
		Point2D p = new Point2D.Float(x, y);
		try {
			// A transform that can't be inverted, such as a zero scale, leaves the point unmoved.
			s.getTransform().inverseTransform(p, p);
		} catch (NoninvertibleTransformException e) {
			return false;
		}
		try {
			// The action is constructed before setPoint, so anything it takes from the shape when
			// built comes from before this drag.
			if (dragAction == null) dragAction = new ChangeObjectsAction(docEditor, s);
			s.setPoint(k[0], k[1], (float) p.getX(), (float) p.getY());
			vcp.getRepaintable().repaint(s);
			return true;
		} catch (LockedException e) {
			return false;
		}
	}

	public void eventWasConsumed(AWTEvent e) {
		super.eventWasConsumed(e);
		// Ends the drag when another control takes the event.
		finishDrag();
	}

	protected boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		boolean b = super.processMouseEvent(e, m, p, screenTransform, abstractTransform);
		// The handle is moved by the superclass first; only then does a release record the drag.
		if (e.getID() == MouseEvent.MOUSE_RELEASED) finishDrag();
		return b;
	}

	/** Records the drag that ended as one undoable change. */
	private void finishDrag() {
		if (dragAction != null) {
			docEditor.getActionManager().perform(dragAction);
			dragAction = null;
		}
	}

	protected Color getHandleFill(int handleIndex) {
		// The selected handle is filled black and the others white.
		return handleIndex == getSelectedHandle() ? Color.black : Color.white;
	}

	protected Color getHandleBorder(int handleIndex) {
		return Color.black;
	}
}
