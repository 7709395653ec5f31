/*
 * Turns the two points of a selected member's gradient fill into two draggable handles. The
 * instance registers itself under KEY on the panel and the document editor, which get(vcp) relies
 * on. Handle anchors are the gradient points mapped through the member's transform into abstract
 * coordinates; a drag maps the point back, rebuilds the paint with it and stores it as the fill.
 * One ChangeObjectsAction is built on the first change of a drag and performed when the mouse is
 * released or another control consumes an event, so a whole drag undoes in one step.
 */
package com.t4l.visual.controls;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Paint handles: the two points of the gradient that fills the selected member. Dragging one
 * moves that point of the gradient; each drag is one undoable change.
 */
public class VisualPaintControls extends VisualHandleControls {

	private static final String KEY = "visual paint controls";

	final DocumentEditor docEditor;
	private final Vector changeListeners = new Vector();
	private ChangeObjectsAction dragAction;

	public VisualPaintControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		super(vcp);
		this.docEditor = docEditor;
		vcp.putClientProperty(KEY, this);
		docEditor.set(KEY, this);
	}

	/** The paint controls of the panel. */
	public static VisualPaintControls get(VisualCanvasPanel vcp) {
		return (VisualPaintControls) vcp.getClientProperty(KEY);
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void setActive(boolean value) {
		// Listeners hear only real changes of the active state.
		if (value == isActive()) return;
		super.setActive(value);
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < changeListeners.size(); i++) {
			((ChangeListener) changeListeners.get(i)).stateChanged(e);
		}
	}

	/** The single selected unlocked member filled with a gradient. */
	protected VisualComponent getComponent() {
		DocumentNode[] s = vcp.getSelectionModel().getSelection();
		// Anything but exactly one fillable member gives null, and then getHandleCount is 0.
		if (s.length != 1 || !(s[0] instanceof VisualMember) || !(s[0] instanceof Fillable)) return null;
		VisualMember m = (VisualMember) s[0];
		if (m.isLocked()) return null;
		// A solid colour or any other paint than the three gradient types gives no points, so no
		// handles.
		return getPoints(((Fillable) m).getFill()) == null ? null : m;
	}

	/** The two points of a gradient, or null for other paints. */
	private static Point2D[] getPoints(Paint p) {
		if (p instanceof GradientPaintExt) {
			return new Point2D[] { ((GradientPaintExt) p).getStart(), ((GradientPaintExt) p).getEnd() };
		} else if (p instanceof CircularGradientPaintExt) {
			return new Point2D[] { ((CircularGradientPaintExt) p).getPoint1(), ((CircularGradientPaintExt) p).getPoint2() };
		} else if (p instanceof AngularGradientPaint) {
			return new Point2D[] { ((AngularGradientPaint) p).getCenter(), ((AngularGradientPaint) p).getPoint2() };
		}
		return null;
	}

	/** The gradient with its points replaced. */
	private static Paint setPoints(Paint p, Point2D p1, Point2D p2) {
		// Callers pass only paints that getPoints accepted, since any other paint falls to the
		// AngularGradientPaint cast.
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			// Colours, intervals and the cyclic flag carry over; only the points change.
			return new GradientPaintExt(p1, p2, g.getIntervals(), g.getColors(), g.isCyclic());
		} else if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			return new CircularGradientPaintExt(p1, p2, g.getColors(), g.getIntervals());
		} else {
			AngularGradientPaint g = (AngularGradientPaint) p;
			return new AngularGradientPaint(p1, p2, g.getColors(), g.getIntervals());
		}
	}

	protected int getHandleCount() {
		return getComponent() == null ? 0 : 2;
	}

	protected Point2D getHandleAnchor(int handle) {
		VisualMember m = (VisualMember) getComponent();
		if (m == null) return new Point2D.Double();
		Point2D p = getPoints(((Fillable) m).getFill())[handle];
		// Fill points are in the member's own space: with a translation of (100,50), a gradient
		// start at (0,0) is drawn at (100,50).
		return m.getTransform().transform(p, null);
	}

	protected boolean setHandleAnchor(int handle, float x, float y, boolean shiftModifier) {
		VisualMember m = (VisualMember) getComponent();
		if (m == null) return false;
		Point2D p = new Point2D.Float(x, y);
		try {
			// With that translation, a drag to (130,60) stores (30,10); a transform that cannot be
			// inverted ignores the drag.
			m.getTransform().inverseTransform(p, p);
		} catch (NoninvertibleTransformException e) {
			return false;
		}
		Fillable f = (Fillable) m;
		Point2D[] points = getPoints(f.getFill());
		points[handle] = p;
		try {
			// Built before setFill, so it sees the member as it was when the drag began; a locked
			// member leaves the fill unchanged.
			if (dragAction == null) dragAction = new ChangeObjectsAction(docEditor, m);
		} catch (LockedException e) {
			return false;
		}
		f.setFill(setPoints(f.getFill(), points[0], points[1]));
		m.setDirty(true);
		vcp.getRepaintable().repaint(m);
		return true;
	}

	public void eventWasConsumed(AWTEvent e) {
		super.eventWasConsumed(e);
		// A drag cut off by another control is still recorded, not merged into the next one.
		finishDrag();
	}

	protected boolean processMouseEvent(MouseEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		boolean b = super.processMouseEvent(e, m, p, screenTransform, abstractTransform);
		if (e.getID() == MouseEvent.MOUSE_RELEASED) finishDrag();
		return b;
	}

	/** Records the drag that ended as one undoable change. */
	private void finishDrag() {
		if (dragAction != null) {
			// Cleared so the next drag starts its own action.
			docEditor.getActionManager().perform(dragAction);
			dragAction = null;
		}
	}

	protected Color getHandleFill(int handleIndex) {
		// The two handles take opposite colours so the gradient's ends can be told apart.
		return handleIndex == 0 ? Color.white : Color.black;
	}

	protected Color getHandleBorder(int handleIndex) {
		return handleIndex == 0 ? Color.black : Color.white;
	}
}
