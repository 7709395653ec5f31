package com.t4l.visual.controls;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Controls that a VisualCanvasPanel paints over the components it shows and offers its input
 * events to: handles, text editing, cropping and so on. The panel asks its controls from last to
 * first; the first to consume an event keeps it, and the others are told it was consumed.
 * <p>
 * The edit commands (copy, cut, paste, delete, select all, unselect, duplicate) are offered to
 * the controls before the document handles them; a control returns true when it took the command.
 */
public abstract class VisualComponentControls {

	/**
	 * Whether the point (in abstract coordinates) lies on something these controls paint for the
	 * component, so that a click there belongs to the controls rather than to what is under them.
	 */
	public abstract boolean contains(VisualComponent c, Point2D abstractPoint);

	/** Called when another control consumed the event. */
	public abstract void eventWasConsumed(AWTEvent e);

	/**
	 * Paints the controls of a selected component.
	 * @return true if anything was painted.
	 */
	public abstract boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform);

	/**
	 * Offers an event; m is the member under the event (or null) and p the event's point in
	 * abstract coordinates.
	 * @return true if the event was consumed.
	 */
	public abstract boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform);

	/** The cursor for the point, or null to leave the choice to others. */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		return null;
	}

	/**
	 * Offers objects dropped at p (in screen coordinates), already made into members m.
	 * @return true if the controls placed them themselves.
	 */
	public boolean drop(Object[] obj, VisualMember[] m, Point p, int dropAction) {
		return false;
	}

	public boolean copySelection() {
		return false;
	}

	public boolean cutSelection() {
		return false;
	}

	public boolean pasteFromClipboard() {
		return false;
	}

	public boolean deleteSelection() {
		return false;
	}

	public boolean selectAll() {
		return false;
	}

	public boolean unselect() {
		return false;
	}

	public boolean duplicateSelection() {
		return false;
	}
}
