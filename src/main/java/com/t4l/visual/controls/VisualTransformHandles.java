/*
 * Draws and hit-tests a set of grab handles around a rectangle on a VisualCanvasPanel, and turns
 * drags on them into calls that subclasses use to build a new Transform. The rectangle is kept in
 * abstract coordinates as originalAbstractRect, with the current Transform applied on top.
 * updateHandles maps its four corners through that Transform and then vcp.transformToScreen, and
 * rebuilds the GeneralPath handle shapes in screen pixels. processMouseEvent hit-tests those
 * shapes and tracks which handle is indicated or selected; a drag becomes an abstract mouseDragged
 * call carrying three abstract-space points. setTransform stores the result, repaints and notifies
 * ChangeListeners, and the static scaleRectangle helper gives subclasses the resize math.
 */
package com.t4l.visual.controls;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Transform;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class VisualTransformHandles {
	public static boolean SHOW_UNCLIPPED_SPACE = true;
	/**
	 * The HANDLES_* values are bit flags that pick whole groups of handles; they are not indices
	 * into handles.
	 */
	public static final int HANDLES_CORNER = 0x01;
	public static final int HANDLES_EDGE = 0x02;
	public static final int HANDLES_ROTATION = 0x04;
	/**
	 * The HANDLE_* values index the handles array: corners are 0, 2, 5 and 7, edges are 1, 3, 4
	 * and 6, and rotation is 8.
	 */
	public static final int HANDLE_NORTHWEST = 0x00;
	public static final int HANDLE_NORTH = 0x01;
	public static final int HANDLE_NORTHEAST = 0x02;
	public static final int HANDLE_WEST = 0x03;
	public static final int HANDLE_EAST = 0x04;
	public static final int HANDLE_SOUTHWEST = 0x05;
	public static final int HANDLE_SOUTH = 0x06;
	public static final int HANDLE_SOUTHEAST = 0x07;
	public static final int HANDLE_ROTATION = 0x08;
	/**
	 * paint tests these states with bitwise AND, so they act as flags even though only one is
	 * stored at a time.
	 */
	public static final int STATE_NONE = 0x0;
	public static final int STATE_INDICATED = 0x1;
	public static final int STATE_SELECTED = 0x2;

	/**
	 * There is one slot per HANDLE_* index; a slot is null when its group was not enabled, and
	 * every loop over the array skips null slots.
	 */
	protected GeneralPath[] handles = new GeneralPath[9];

	/**
	 * -1 means no handle is current; otherwise this is a HANDLE_* index that setHandle keeps in
	 * step with currentState.
	 */
	int currentHandle = -1;
	int currentState = STATE_NONE;

	Color colorNormal;
	Color colorIndicated;
	Color colorSelected;

	protected VisualCanvasPanel vcp;
	/**
	 * This is the untransformed bounds; transform is applied to it to get the rectangle the user
	 * sees. Both stay null until reset and setTransform set them.
	 */
	Rectangle2D originalAbstractRect;
	Transform transform;

	/**
	 * Duplicate registrations are rejected, so each listener is notified once per change.
	 */
	Vector changeListeners = new Vector();

	/**
	 * handlesUsed is a bitwise OR of HANDLES_CORNER, HANDLES_EDGE and HANDLES_ROTATION.
	 */
	public VisualTransformHandles(VisualCanvasPanel vcp, int handlesUsed, Color colorNormal,
			Color colorIndicated, Color colorSelected) {
		// This runs before vcp is assigned; it only works because originalAbstractRect is still
		// null, so updateHandles returns before touching vcp.
		setHandlesUsed(handlesUsed);
		this.vcp = vcp;
		this.colorNormal = colorNormal;
		this.colorIndicated = colorIndicated;
		this.colorSelected = colorSelected;
	}

	protected void setHandlesUsed(int handlesUsed) {
		// Each of the nine slots falls into exactly one branch. A disabled group's slots are set
		// to null, so a later call can also remove handles.
		for (int i = 0; i < handles.length; i++) {
			if (i == HANDLE_NORTHWEST || i == HANDLE_NORTHEAST || i == HANDLE_SOUTHWEST
					|| i == HANDLE_SOUTHEAST) {
				if ((handlesUsed & HANDLES_CORNER) > 0) {
					handles[i] = new GeneralPath();
				} else {
					handles[i] = null;
				}
			} else if (i == HANDLE_NORTH || i == HANDLE_SOUTH || i == HANDLE_EAST || i == HANDLE_WEST) {
				if ((handlesUsed & HANDLES_EDGE) > 0) {
					handles[i] = new GeneralPath();
				} else {
					handles[i] = null;
				}
			} else if (i == HANDLE_ROTATION) {
				if ((handlesUsed & HANDLES_ROTATION) > 0) {
					handles[i] = new GeneralPath();
				} else {
					handles[i] = null;
				}
			}
		}
		// The new paths start empty and only get geometry here.
		updateHandles();
	}

	public void addChangeListener(ChangeListener l) {
		if (changeListeners.contains(l)) {
			return;
		}
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/**
	 * Each listener gets its own ChangeEvent, and an exception from one is printed so the
	 * remaining listeners still run.
	 */
	protected void fireChangeListeners() {
		for (int i = 0; i < changeListeners.size(); i++) {
			ChangeListener l = (ChangeListener) changeListeners.get(i);
			try {
				l.stateChanged(new ChangeEvent(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * These are scratch points reused across drag events. originalLocation and newLocation are
	 * replaced by whatever transformToAbstract returns.
	 */
	private Point2D originalLocation = new Point2D.Double();
	private Point2D currentLocation = new Point2D.Double();
	private Point2D newLocation = new Point2D.Double();
	/**
	 * This is a snapshot of the abstract-to-screen transform used when the handle shapes were last
	 * built; paint compares against it.
	 */
	private AffineTransform lastAbstractTransform;

	/**
	 * The method returns true when the event was consumed by a handle. A move or press away from
	 * every handle returns false, and so does a release.
	 */
	public boolean processMouseEvent(MouseEvent e, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (e.getID() == MouseEvent.MOUSE_MOVED) {
			// Handles are checked in index order, so where shapes overlap the lowest HANDLE_*
			// index wins.
			for (int i = 0; i < handles.length; i++) {
				if (handles[i] != null && handles[i].contains(e.getX(), e.getY())) {
					setHandle(i, STATE_INDICATED);
					return true;
				}
			}
			// Moving off all handles clears the highlight even if a handle was selected.
			setHandle(-1, STATE_NONE);
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			// A press that misses every handle leaves the current handle and state unchanged.
			for (int i = 0; i < handles.length; i++) {
				if (handles[i] != null && handles[i].contains(e.getX(), e.getY())) {
					setHandle(i, STATE_SELECTED);
					return true;
				}
			}
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			setHandle(-1, STATE_NONE);
		} else if (e.getID() == MouseEvent.MOUSE_DRAGGED && currentHandle != -1) {
			// A drag is acted on whenever a handle is current, whether it was only indicated or
			// pressed. The handle's reference point is taken on the untransformed rectangle in
			// screen space; the rotation handle uses the top-centre point, like HANDLE_NORTH.
			Rectangle2D originalRect = vcp.transformToScreen(originalAbstractRect);
			if (currentHandle == HANDLE_NORTHWEST) {
				originalLocation.setLocation(originalRect.getX(), originalRect.getY());
			} else if (currentHandle == HANDLE_NORTH) {
				originalLocation.setLocation(originalRect.getCenterX(), originalRect.getY());
			} else if (currentHandle == HANDLE_NORTHEAST) {
				originalLocation.setLocation(originalRect.getMaxX(), originalRect.getY());
			} else if (currentHandle == HANDLE_SOUTHWEST) {
				originalLocation.setLocation(originalRect.getX(), originalRect.getMaxY());
			} else if (currentHandle == HANDLE_SOUTH) {
				originalLocation.setLocation(originalRect.getCenterX(), originalRect.getMaxY());
			} else if (currentHandle == HANDLE_SOUTHEAST) {
				originalLocation.setLocation(originalRect.getMaxX(), originalRect.getMaxY());
			} else if (currentHandle == HANDLE_EAST) {
				originalLocation.setLocation(originalRect.getMaxX(), originalRect.getCenterY());
			} else if (currentHandle == HANDLE_WEST) {
				originalLocation.setLocation(originalRect.getX(), originalRect.getCenterY());
			} else if (currentHandle == HANDLE_ROTATION) {
				originalLocation.setLocation(originalRect.getCenterX(), originalRect.getY());
			}
			// Three points in abstract space go to the subclass. originalLocation is the handle's
			// point before any transform, currentLocation is where the current transform puts it,
			// and newLocation is the mouse position.
			originalLocation = vcp.transformToAbstract(originalLocation);
			transform.transform(originalLocation, currentLocation); // reuse the Point2D objects
			newLocation.setLocation(e.getX(), e.getY());
			newLocation = vcp.transformToAbstract(newLocation);
			mouseDragged(currentHandle, e.getModifiers(), originalLocation, currentLocation, newLocation);
			return true;
		} else if (e.getID() == MouseEvent.MOUSE_EXITED && currentHandle != -1
				&& currentState == STATE_SELECTED) {
			// The exit is swallowed while a handle is held, so the drag is not treated as ended
			// when the pointer leaves the component.
			return true;
		}
		return false;
	}

	public int getCurrentHandle() {
		return currentHandle;
	}

	/**
	 * This class always answers true; the method is not final, so subclasses can change it.
	 */
	public boolean isAntialiased() {
		return true;
	}

	/**
	 * Only the three north and three south handles can flip. Example: with original y=10 and
	 * height 20 the bottom is 30, so a north handle dragged to y=35 counts as flipped.
	 */
	public static boolean isFlippedVertical(Rectangle2D original, Point2D abstractPoint, int handle) {
		if (handle == VisualTransformHandles.HANDLE_NORTHWEST
				|| handle == VisualTransformHandles.HANDLE_NORTH
				|| handle == VisualTransformHandles.HANDLE_NORTHEAST) {
			if (abstractPoint.getY() > original.getY() + original.getHeight()) {
				return true;
			}
		} else if (handle == VisualTransformHandles.HANDLE_SOUTHWEST
				|| handle == VisualTransformHandles.HANDLE_SOUTH
				|| handle == VisualTransformHandles.HANDLE_SOUTHEAST) {
			if (abstractPoint.getY() < original.getY()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This is the horizontal counterpart: west-side handles flip past the right edge, and
	 * east-side handles flip past the left edge.
	 */
	public static boolean isFlippedHorizontal(Rectangle2D original, Point2D abstractPoint, int handle) {
		if (handle == VisualTransformHandles.HANDLE_NORTHWEST
				|| handle == VisualTransformHandles.HANDLE_WEST
				|| handle == VisualTransformHandles.HANDLE_SOUTHWEST) {
			if (abstractPoint.getX() > original.getX() + original.getWidth()) {
				return true;
			}
		} else if (handle == VisualTransformHandles.HANDLE_NORTHEAST
				|| handle == VisualTransformHandles.HANDLE_EAST
				|| handle == VisualTransformHandles.HANDLE_SOUTHEAST) {
			if (abstractPoint.getX() < original.getX()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scales the original rectangle by dragging the given handle to the given point.
	 * 
	 * @param constraint optional bounds the result is clipped to, may be null
	 */
	public static Rectangle2D scaleRectangle(Rectangle2D original, Point2D point, int handle,
			boolean proportional, Rectangle2D constraint) {
		// snap it to the direction we care about
		projectPointToTransformDirection(point, original, handle, proportional);
		// The point object handed in goes to projectPointToTransformDirection before its
		// coordinates are read here. Edge handles always go through that step; corner handles only
		// when proportional is set.
		double newX = point.getX(), newY = point.getY();
		double originalLeft = original.getX(), originalRight = original.getMaxX(), originalTop = original
				.getY(), originalBottom = original.getMaxY();
		Point2D fixedPoint = new Point2D.Double(originalLeft, originalTop);
		Point2D northwest = new Point2D.Double(originalLeft, originalTop);
		Point2D southeast = new Point2D.Double(originalRight, originalBottom);
		// Scale stays 1 unless an edge handle is dragged proportionally. With a scale of 1 both
		// corrections below are 0, so edge handles then move only their own side.
		double scale = 1;
		if (proportional) {
			switch (handle) {
				case VisualTransformHandles.HANDLE_NORTH: {
					// Example: bottom=30, height=20 and newY=0 give scale 1.5, so the width later
					// grows by a quarter of the original width on each side.
					scale = (originalBottom - newY) / original.getHeight();
					break;
				}
				case VisualTransformHandles.HANDLE_WEST: {
					// For west and south this ratio is negative in a normal drag. Example:
					// right=100, width=50 and newX=25 give -1.5. The corrections then swap the top
					// and bottom (or left and right) coordinates, but newRect.add still spans 1.5
					// times the original size.
					scale = (newX - originalRight) / original.getWidth();
					break;
				}
				case VisualTransformHandles.HANDLE_EAST: {
					scale = (newX - originalLeft) / original.getWidth();
					break;
				}
				case VisualTransformHandles.HANDLE_SOUTH: {
					scale = (originalTop - newY) / original.getHeight();
					break;
				}
			}
		}
		// A drag landing exactly on the opposite edge gives 0, and the later rescale divides by
		// the rectangle's size.
		if (scale == 0) { // don't shrink to zero in any direction
			scale = 0.01;
		}
		// Half the growth in the perpendicular direction. Example: width 40 and scale 1.5 give 10,
		// so each side moves out by 10 and the edge handle's rectangle stays centred.
		double xCorrection = (scale * original.getWidth() - original.getWidth()) / 2.0;
		double yCorrection = (scale * original.getHeight() - original.getHeight()) / 2.0;
		// fixedPoint is the point that stays put for each handle: the opposite corner for corners,
		// and the middle of the opposite edge for edges. The proportional rescale below scales
		// about this point.
		switch (handle) {
			case VisualTransformHandles.HANDLE_NORTHWEST: {
				fixedPoint = new Point2D.Double(originalRight, originalBottom);
				northwest = new Point2D.Double(newX, newY);
				southeast = new Point2D.Double(originalRight, originalBottom);
				break;
			}
			case VisualTransformHandles.HANDLE_NORTH: {
				fixedPoint = new Point2D.Double((originalLeft + originalRight) / 2.0, originalBottom);
				northwest = new Point2D.Double(originalLeft - xCorrection, newY);
				southeast = new Point2D.Double(originalRight + xCorrection, originalBottom);
				break;
			}
			case VisualTransformHandles.HANDLE_NORTHEAST: {
				fixedPoint = new Point2D.Double(originalLeft, originalBottom);
				northwest = new Point2D.Double(originalLeft, newY);
				southeast = new Point2D.Double(newX, originalBottom);
				break;
			}
			case VisualTransformHandles.HANDLE_EAST: {
				fixedPoint = new Point2D.Double(originalLeft, (originalTop + originalBottom) / 2.0);
				northwest = new Point2D.Double(originalLeft, originalTop - yCorrection);
				southeast = new Point2D.Double(newX, originalBottom + yCorrection);
				break;
			}
			case VisualTransformHandles.HANDLE_SOUTHEAST: {
				fixedPoint = new Point2D.Double(originalLeft, originalTop);
				northwest = new Point2D.Double(originalLeft, originalTop);
				southeast = new Point2D.Double(newX, newY);
				break;
			}
			case VisualTransformHandles.HANDLE_SOUTH: {
				fixedPoint = new Point2D.Double((originalLeft + originalRight) / 2.0, originalTop);
				northwest = new Point2D.Double(originalLeft - xCorrection, originalTop);
				southeast = new Point2D.Double(originalRight + xCorrection, newY);
				break;
			}
			case VisualTransformHandles.HANDLE_SOUTHWEST: {
				fixedPoint = new Point2D.Double(originalRight, originalTop);
				northwest = new Point2D.Double(newX, originalTop);
				southeast = new Point2D.Double(originalRight, newY);
				break;
			}
			case VisualTransformHandles.HANDLE_WEST: {
				fixedPoint = new Point2D.Double(originalRight, (originalTop + originalBottom) / 2.0);
				northwest = new Point2D.Double(newX, originalTop - yCorrection);
				southeast = new Point2D.Double(originalRight, originalBottom + yCorrection);
				break;
			}
			default:
				// HANDLE_ROTATION and any other value end up here, so this helper only handles the
				// eight resize handles.
				throw new RuntimeException("Unknown handle selected");
		}
		// The rectangle is started as an empty rectangle at one corner and then given add; a drag
		// past the opposite side still yields positive width and height.
		Rectangle2D newRect = new Rectangle2D.Float((float) northwest.getX(), (float) northwest.getY(), 0,
				0);
		newRect.add(southeast);
		Rectangle2D constrainedRect = newRect;
		// Clipping to the constraint is done first so that the proportional pass can measure how
		// much room is left.
		if (constraint != null) {
			Rectangle2D t = new Rectangle2D.Float();
			Rectangle2D.intersect(constraint, newRect, t);
			constrainedRect = t;
		}
		if (proportional) {
			// Zero sizes are raised to 0.1 because currentXScale and currentYScale are divisors
			// below.
			if (newRect.getWidth() == 0 || newRect.getHeight() == 0) {
				newRect.setFrame(newRect.getX(), newRect.getY(),
						Math.max(newRect.getWidth(), 0.1), Math.max(newRect.getHeight(), 0.1));
			}
			double northSouthDistance = constrainedRect.getHeight(), eastWestDistance = constrainedRect
					.getWidth();
			if (handle == VisualTransformHandles.HANDLE_NORTH
					|| handle == VisualTransformHandles.HANDLE_SOUTH) {
				// For north and south drags the width must stay centred on fixedPoint. It is
				// limited to twice the nearer clipped side distance, so one-sided clipping shrinks
				// both sides equally.
				double currentWDistance = Math.abs(fixedPoint.getX() - constrainedRect.getX());
				double currentEDistance = Math.abs(fixedPoint.getX() - constrainedRect.getMaxX());
				eastWestDistance = 2 * Math.min(currentWDistance, currentEDistance);
			}
			if (handle == VisualTransformHandles.HANDLE_EAST
					|| handle == VisualTransformHandles.HANDLE_WEST) {
				double currentNDistance = Math.abs(fixedPoint.getY() - constrainedRect.getY());
				double currentSDistance = Math.abs(fixedPoint.getY() - constrainedRect.getMaxY());
				northSouthDistance = 2 * Math.min(currentNDistance, currentSDistance);
			}
			northSouthDistance = Math.max(northSouthDistance, 0.1);
			eastWestDistance = Math.max(eastWestDistance, 0.1);
			double northSouthScale = northSouthDistance / original.getHeight(), eastWestScale = eastWestDistance
					/ original.getWidth();
			// The tighter axis wins. Example: original 100x50, unclipped newRect 150x75, clipped
			// width 120: eastWestScale 1.2 and northSouthScale 1.5 give properScale 1.2, both
			// rescales are 0.8, and the result is 120x60.
			double properScale = Math.min(eastWestScale, northSouthScale);
			double currentXScale = newRect.getWidth() / original.getWidth();
			double xRescale = properScale / currentXScale;
			double currentYScale = newRect.getHeight() / original.getHeight();
			double yRescale = properScale / currentYScale;
			// Scaling about fixedPoint keeps the anchored corner or edge midpoint where it was
			// while both axes get the same factor.
			AffineTransform toProperScale = AffineTransformUtils.createScaleFromPoint(fixedPoint, xRescale,
					yRescale);
			newRect = AffineTransformUtils.transform(toProperScale, newRect);
			if (constraint != null) {
				Rectangle2D t = new Rectangle2D.Float();
				Rectangle2D.intersect(constraint, newRect, t);
				newRect = t;
			}
		} else {
			// Without proportional scaling the clipped rectangle is returned as is, so the aspect
			// ratio can change.
			newRect = constrainedRect;
		}
		return newRect;
	}

	private static void projectPointToTransformDirection(Point2D point, Rectangle2D original,
			int handle, boolean proportional) {
		// Each empty case falls through to the next, so opposite handles share one projection: NW
		// and SE use the main diagonal through the top-left, and NE and SW use the other diagonal
		// through the top-right.
		switch (handle) {
			case VisualTransformHandles.HANDLE_NORTHWEST: {
			}
			case VisualTransformHandles.HANDLE_SOUTHEAST: {
				if (proportional) {
					MiscAWT.snapPointToDirection(new Point2D.Double(original.getX(), original.getY()),
							point, Math.atan2(original.getHeight(), original.getWidth()));
				}
				break;
			}
			case VisualTransformHandles.HANDLE_NORTHEAST: {
			}
			case VisualTransformHandles.HANDLE_SOUTHWEST: {
				if (proportional) {
					MiscAWT.snapPointToDirection(new Point2D.Double(original.getMaxX(), original.getY()),
							point, Math.atan2(original.getHeight(), -original.getWidth()));
				}
				break;
			}
			case VisualTransformHandles.HANDLE_NORTH: {
			}
			// Edge handles are projected whatever proportional says: north and south onto the
			// vertical through the centre x, east and west onto the horizontal through the centre
			// y. HANDLE_ROTATION has no case, so its point is left untouched.
			case VisualTransformHandles.HANDLE_SOUTH: {
				MiscAWT.snapPointToDirection(new Point2D.Double(original.getCenterX(), original.getY()),
						point, Math.PI / 2);
				break;
			}
			case VisualTransformHandles.HANDLE_EAST: {
			}
			case VisualTransformHandles.HANDLE_WEST: {
				MiscAWT.snapPointToDirection(new Point2D.Double(original.getX(), original.getCenterY()),
						point, 0);
				break;
			}
		}
	}

	protected abstract void mouseDragged(int handle, int modifiers, Point2D originalPoint,
			Point2D currentPoint, Point2D newPoint);

	/**
	 * The old handle's area is repainted before the fields change and the new one's area after, so
	 * both the cleared highlight and the new highlight get redrawn. Repeating the same handle and
	 * state does nothing.
	 */
	protected void setHandle(int handle, int state) {
		if (handle == currentHandle && state == currentState) {
			return;
		}
		if (currentHandle != -1 && handles[currentHandle] != null) {
			repaint(vcp, handles[currentHandle].getBounds(), 4);
		}
		currentState = state;
		currentHandle = handle;
		if (currentHandle != -1 && handles[currentHandle] != null) {
			repaint(vcp, handles[currentHandle].getBounds(), 4);
		}
	}

	protected static void repaint(JComponent jc, Rectangle r, int buffer) {
		// The invalidated area grows by buffer on every side. Example: bounds (10,10,8,8) with
		// buffer 4 become (6,6,16,16).
		jc.repaint(r.x - buffer, r.y - buffer, r.width + 2 * buffer, r.height + 2 * buffer);
	}

	public void paint(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// The handle shapes are in screen pixels, so a zoom or scroll change to abstractTransform
		// forces a rebuild. A clone is stored so that later changes to the caller's object are
		// still detected.
		if (lastAbstractTransform == null || !lastAbstractTransform.equals(abstractTransform)) {
			updateHandles();
			lastAbstractTransform = (AffineTransform) abstractTransform.clone();
		}
		for (int i = 0; i < handles.length; i++) {
			if (handles[i] != null) {
				// Only the current handle uses a state color, and SELECTED is tested before
				// INDICATED.
				if (i != currentHandle) {
					g.setColor(colorNormal);
				} else if ((currentState & STATE_SELECTED) > 0) {
					g.setColor(colorSelected);
				} else if ((currentState & STATE_INDICATED) > 0) {
					g.setColor(colorIndicated);
				}
				g.fill(handles[i]);
			}
		}
		// All outlines are drawn after all fills, so every outline sits on top of the fills.
		g.setColor(Color.black);
		for (int i = 0; i < handles.length; i++) {
			if (handles[i] != null) {
				g.draw(handles[i]);
			}
		}
	}

	public Transform getTransform() {
		// A clone is returned, so callers cannot change the stored transform without going through
		// setTransform.
		return (Transform) transform.clone();
	}

	public abstract Cursor getCursor(MouseEvent e);

	public boolean setTransform(Transform newTransform) {
		// An equal transform returns false with no repaint or event.
		if (newTransform.equals(transform)) {
			return false;
		}
		// Repainting both before and after the change invalidates the handles' old screen areas as
		// well as their new ones.
		repaint();
		transform = (Transform) newTransform.clone();
		updateHandles();
		repaint();
		fireChangeListeners();
		return true;
	}

	public void repaint() {
		for (int i = 0; i < handles.length; i++) {
			if (handles[i] != null) {
				// A wider margin of 6 pixels is used here than the 4 that setHandle uses.
				repaint(vcp, handles[i].getBounds(), 6);
			}
		}
	}

	/**
	 * A null rectangle empties every handle shape, because updateHandles resets the paths when
	 * originalAbstractRect is null. Either way the transform is replaced with a fresh Transform
	 * and listeners are told if it differs.
	 */
	public void reset(Rectangle2D abstractBounds) {
		if (abstractBounds == null) {
			this.originalAbstractRect = null;
			setTransform(new Transform());
			return;
		}
		this.originalAbstractRect = (Rectangle2D) abstractBounds.clone();
		setTransform(new Transform());
	}

	public Rectangle2D getOriginalRectangle() {
		if (originalAbstractRect == null) {
			return null;
		}
		return (Rectangle2D) originalAbstractRect.clone();
	}

	/**
	 * The corners are transformed in place. The array order is upper-left, upper-right,
	 * lower-left, lower-right, which is not clockwise; updateHandles unpacks it in that order.
	 * originalAbstractRect and transform must both be set.
	 */
	protected Point2D[] getAbstractCorners() {
		Point2D upperLeft = new Point2D.Double(originalAbstractRect.getX(), originalAbstractRect.getY());
		Point2D upperRight = new Point2D.Double(originalAbstractRect.getX() + originalAbstractRect.getWidth(),
				originalAbstractRect.getY());
		Point2D lowerRight = new Point2D.Double(originalAbstractRect.getX() + originalAbstractRect.getWidth(),
				originalAbstractRect.getY() + originalAbstractRect.getHeight());
		Point2D lowerLeft = new Point2D.Double(originalAbstractRect.getX(), originalAbstractRect.getY()
				+ originalAbstractRect.getHeight());
		transform.transform((upperLeft), (upperLeft));
		transform.transform((upperRight), (upperRight));
		transform.transform((lowerRight), (lowerRight));
		transform.transform((lowerLeft), (lowerLeft));
		return new Point2D[] { upperLeft, upperRight, lowerLeft, lowerRight };
	}

	protected void updateHandles() {
		// With no rectangle, the enabled paths are emptied rather than nulled, so they hit-test as
		// false and paint nothing while keeping their slots.
		if (originalAbstractRect == null) {
			for (int i = 0; i < handles.length; i++) {
				if (handles[i] != null) {
					handles[i].reset();
				}
			}
			return;
		}
		// The corners become screen points only after the transform is applied, so the handles
		// follow any rotation or skew of the rectangle.
		Point2D[] points = getAbstractCorners();
		Point2D upperLeft = points[0], upperRight = points[1], lowerLeft = points[2], lowerRight = points[3];
		upperLeft = vcp.transformToScreen((upperLeft));
		upperRight = vcp.transformToScreen((upperRight));
		lowerLeft = vcp.transformToScreen((lowerLeft));
		lowerRight = vcp.transformToScreen((lowerRight));
		Point2D upperMiddle = midpoint(upperLeft, upperRight), lowerMiddle = midpoint(lowerLeft,
				lowerRight), leftMiddle = midpoint(upperLeft, lowerLeft), rightMiddle = midpoint(upperRight,
				lowerRight);
		// With the default controlSize of 10 this is 10/10+6.5 = 7.5, truncated to 7 pixels; a
		// controlSize of 30 gives 9.
		int handleWidth = (int) ((PreferenceManager.roaming.getFloat("controlSize", 10)) / 10 + 6.5f);
		int handleHeight = (int) ((PreferenceManager.roaming.getFloat("controlSize", 10)) / 10 + 6.5f);
		double centerVertAngle = Math.atan2(upperMiddle.getY() - lowerMiddle.getY(), upperMiddle.getX()
				- lowerMiddle.getX());
		// The rotation handle sits 3*handleHeight pixels (21 at the default size) beyond the
		// top-middle, in the direction from the bottom-middle to the top-middle, so it stays above
		// the rectangle's top edge as the rectangle turns.
		Point2D rotationMiddle = new Point2D.Double(upperMiddle.getX() + 3 * handleHeight
				* Math.cos(centerVertAngle), upperMiddle.getY() + 3 * handleHeight
				* Math.sin(centerVertAngle));
		// Square mode draws axis-aligned squares centred on each point, with a side of
		// handleWidth, whatever the rectangle's rotation.
		if (PreferenceManager.roaming.getBoolean("transformHandles.useSquares", false)) {
			double diameter = handleWidth;
			for (int i = 0; i < handles.length; i++) {
				if (handles[i] != null) {
					if (i == HANDLE_NORTHWEST) {
						defineSquare(handles[i], upperLeft, diameter);
					} else if (i == HANDLE_NORTH) {
						defineSquare(handles[i], upperMiddle, diameter);
					} else if (i == HANDLE_NORTHEAST) {
						defineSquare(handles[i], upperRight, diameter);
					} else if (i == HANDLE_SOUTHWEST) {
						defineSquare(handles[i], lowerLeft, diameter);
					} else if (i == HANDLE_SOUTH) {
						defineSquare(handles[i], lowerMiddle, diameter);
					} else if (i == HANDLE_SOUTHEAST) {
						defineSquare(handles[i], lowerRight, diameter);
					} else if (i == HANDLE_WEST) {
						defineSquare(handles[i], leftMiddle, diameter);
					} else if (i == HANDLE_EAST) {
						defineSquare(handles[i], rightMiddle, diameter);
					} else if (i == HANDLE_ROTATION) {
						defineSquare(handles[i], rotationMiddle, diameter);
					}
				}
			}
		} else {
			// Each corner gets its two neighbouring corners as references.
			defineCornerHandle(handles[HANDLE_NORTHWEST], handleWidth, handleHeight, upperLeft, lowerLeft, upperRight);
			// null slots are passed through unchanged; the define methods return early for them.
			defineCornerHandle(handles[HANDLE_NORTHEAST], handleWidth, handleHeight, upperRight, upperLeft, lowerRight);
			defineCornerHandle(handles[HANDLE_SOUTHEAST], handleWidth, handleHeight, lowerRight, upperRight, lowerLeft);
			defineCornerHandle(handles[HANDLE_SOUTHWEST], handleWidth, handleHeight, lowerLeft, lowerRight, upperLeft);
			defineEdgeHandle(handles[HANDLE_NORTH], handleWidth, handleHeight, upperMiddle, upperLeft, upperRight);
			defineEdgeHandle(handles[HANDLE_SOUTH], handleWidth, handleHeight, lowerMiddle, lowerRight, lowerLeft);
			defineEdgeHandle(handles[HANDLE_WEST], handleWidth, handleHeight, leftMiddle, lowerLeft, upperLeft);
			defineEdgeHandle(handles[HANDLE_EAST], handleWidth, handleHeight, rightMiddle, upperRight, lowerRight);
			// The rotation handle is a circle of radius handleWidth, which is 14 pixels across at
			// the default size.
			if (handles[HANDLE_ROTATION] != null) {
				handles[HANDLE_ROTATION].reset();
				double r = handleWidth;
				Ellipse2D ellipse = new Ellipse2D.Double(rotationMiddle.getX() - r, rotationMiddle.getY()
						- r, 2 * r, 2 * r);
				handles[HANDLE_ROTATION].append(ellipse, false);
			}
		}
	}

	private static void defineEdgeHandle(GeneralPath path, int handleWidth, int handleHeight,
			Point2D anchor, Point2D ref1, Point2D ref2) {
		// This is a no-op for a disabled handle.
		if (path == null) {
			return;
		}
		// The path is reset before the size check, so a handle on a short edge becomes an empty,
		// unclickable shape instead of keeping its old geometry.
		path.reset();
		double distance = ref1.distance(ref2);
		// Edges shorter than four handle widths (28 pixels at the default size) get no edge
		// handle, which leaves room for the corner handles.
		if (distance < handleWidth * 4) { // do not draw this handle
			return;
		}
		// The reference order picks the side. The edge runs from ref2 to ref1, and its
		// perpendicular (angle + PI/2) points outward for every edge as updateHandles passes them.
		// Example: for north, UR to UL is angle PI and PI + PI/2 points up in screen y-down space.
		double angle = Math.atan2(ref1.getY() - ref2.getY(), ref1.getX() - ref2.getX());
		double cos, sin, cos2, sin2;
		cos = Math.cos(angle);
		sin = Math.sin(angle);
		cos2 = Math.cos(angle + Math.PI / 2);
		sin2 = Math.sin(angle + Math.PI / 2);
		// The result is a strip 2*handleWidth long along the edge and centred on the anchor,
		// extending handleHeight perpendicular to it.
		path.moveTo((float) anchor.getX(), (float) anchor.getY());
		path.lineTo((float) (anchor.getX() + cos * handleWidth), (float) (anchor.getY() + sin * handleWidth));
		path.lineTo((float) (anchor.getX() + cos * handleWidth + cos2 * handleHeight),
				(float) (anchor.getY() + sin * handleWidth + sin2 * handleHeight));
		path.lineTo((float) (anchor.getX() - cos * handleWidth + cos2 * handleHeight),
				(float) (anchor.getY() - sin * handleWidth + sin2 * handleHeight));
		path.lineTo((float) (anchor.getX() - cos * handleWidth), (float) (anchor.getY() - sin * handleWidth));
		path.closePath();
	}

	private static void defineCornerHandle(GeneralPath path, int handleWidth, int handleHeight,
			Point2D anchor, Point2D ref1, Point2D ref2) {
		// This is a no-op for a disabled handle.
		if (path == null) {
			return;
		}
		path.reset();
		double angle1, angle2;
		double cos1, cos2;
		double sin1, sin2;
		// These are unit directions from the corner toward each neighbouring corner, so the shape
		// lines up with a rotated or skewed rectangle.
		angle1 = Math.atan2(ref1.getY() - anchor.getY(), ref1.getX() - anchor.getX());
		angle2 = Math.atan2(ref2.getY() - anchor.getY(), ref2.getX() - anchor.getX());
		cos1 = Math.cos(angle1);
		sin1 = Math.sin(angle1);
		cos2 = Math.cos(angle2);
		sin2 = Math.sin(angle2);
		// The six points trace an L wrapping the corner from outside. Each arm runs handleWidth
		// along one adjacent edge and is handleHeight thick beyond the other edge.
		path.moveTo((float) anchor.getX(), (float) anchor.getY());
		path.lineTo((float) (anchor.getX() + cos1 * handleWidth), (float) (anchor.getY() + sin1 * handleWidth));
		path.lineTo((float) (anchor.getX() + cos1 * handleWidth - cos2 * handleHeight),
				(float) (anchor.getY() + sin1 * handleWidth - sin2 * handleHeight));
		path.lineTo((float) (anchor.getX() - cos1 * handleHeight - cos2 * handleHeight),
				(float) (anchor.getY() - sin1 * handleHeight - sin2 * handleHeight));
		path.lineTo((float) (anchor.getX() - cos1 * handleHeight + cos2 * handleWidth),
				(float) (anchor.getY() - sin1 * handleHeight + sin2 * handleWidth));
		path.lineTo((float) (anchor.getX() + cos2 * handleWidth), (float) (anchor.getY() + sin2 * handleWidth));
		path.closePath();
	}

	private static void defineSquare(GeneralPath path, Point2D center, double diameter) {
		// Unlike the other define methods, this has no null check; updateHandles only calls it for
		// non-null slots.
		path.reset();
		path.moveTo((float) (center.getX() - diameter / 2.0), (float) (center.getY() - diameter / 2.0));
		path.lineTo((float) (center.getX() + diameter / 2.0), (float) (center.getY() - diameter / 2.0));
		path.lineTo((float) (center.getX() + diameter / 2.0), (float) (center.getY() + diameter / 2.0));
		path.lineTo((float) (center.getX() - diameter / 2.0), (float) (center.getY() + diameter / 2.0));
		path.closePath();
	}

	/**
	 * Both the screen-space edge midpoints and the edge handles' anchors come from this.
	 */
	private static Point2D midpoint(Point2D first, Point2D second) {
		return new Point2D.Double((first.getX() + second.getX()) / 2, (first.getY() + second.getY()) / 2);
	}

}
