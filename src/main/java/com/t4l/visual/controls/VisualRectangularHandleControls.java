package com.t4l.visual.controls;

import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Controls that edit a rectangle of one member with eight handles, numbered row by row:
 * top-left, top middle, top-right, left middle, right middle, bottom-left, bottom middle,
 * bottom-right. While they take the panel's mouse events they track which handle is under the
 * mouse (indicatedHandle) and which one was pressed (selectedHandle), and hand the events on to
 * doMousePressed, doMouseMoved and doMouseReleased.
 */
public abstract class VisualRectangularHandleControls extends VisualComponentControls implements MouseListener, MouseMotionListener {

	static final int HANDLE_SIZE = 7;

	private static final Cursor[] CURSORS = new Cursor[] {
		Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)
	};

	final VisualCanvasPanel vcp;

	/** The member whose rectangle is edited. */
	VisualMember theMember;

	/** The listener that gets the events these controls do not use. */
	NormalVCPListener normalVCPListener;

	int selectedHandle = -1;
	int indicatedHandle = -1;

	/** Where the handles were last painted, in content panel coordinates. */
	private final Point2D[] handles = new Point2D[8];

	public VisualRectangularHandleControls(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	protected abstract void doMousePressed(MouseEvent e);

	protected abstract void doMouseReleased(MouseEvent e);

	protected abstract void doMouseMoved(MouseEvent e);

	/**
	 * Paints the eight handles of the quadrilateral given by its corners (in abstract
	 * coordinates): the corners and the middles of the sides.
	 */
	protected void paintHandles(Graphics2D g, AffineTransform screenTransform, Point2D topLeft, Point2D topRight,
			Point2D bottomLeft, Point2D bottomRight) {
		Point2D[] p = new Point2D[] {
			topLeft, middle(topLeft, topRight), topRight, middle(topLeft, bottomLeft),
			middle(topRight, bottomRight), bottomLeft, middle(bottomLeft, bottomRight), bottomRight
		};
		g.setTransform(screenTransform);
		for (int i = 0; i < p.length; i++) {
			handles[i] = vcp.transformToScreen(p[i]);
			int x = (int) (handles[i].getX() - HANDLE_SIZE / 2), y = (int) (handles[i].getY() - HANDLE_SIZE / 2);
			g.setColor(i == indicatedHandle || i == selectedHandle ? Color.black : Color.white);
			g.fillRect(x, y, HANDLE_SIZE, HANDLE_SIZE);
			g.setColor(Color.black);
			g.drawRect(x, y, HANDLE_SIZE, HANDLE_SIZE);
		}
	}

	private static Point2D middle(Point2D a, Point2D b) {
		return new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
	}

	/** The handle painted under the point, or -1. */
	protected int getHandleAt(Point p) {
		for (int i = handles.length - 1; i >= 0; i--) {
			if (handles[i] != null && Math.abs(handles[i].getX() - p.x) <= HANDLE_SIZE / 2 + 1
					&& Math.abs(handles[i].getY() - p.y) <= HANDLE_SIZE / 2 + 1) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the sides of r that the selected handle holds to p. With proportional a corner keeps
	 * r's proportions. The result, never of negative size, is written to dest if it is not null.
	 */
	protected Rectangle2D updateAnchor(Rectangle2D r, Point2D p, boolean proportional, Rectangle2D dest) {
		double x1 = r.getMinX(), y1 = r.getMinY(), x2 = r.getMaxX(), y2 = r.getMaxY();
		int h = selectedHandle;
		if (h == 0 || h == 3 || h == 5) x1 = p.getX();
		if (h == 2 || h == 4 || h == 7) x2 = p.getX();
		if (h == 0 || h == 1 || h == 2) y1 = p.getY();
		if (h == 5 || h == 6 || h == 7) y2 = p.getY();
		if (proportional && (h == 0 || h == 2 || h == 5 || h == 7) && r.getWidth() > 0) {
			double ratio = r.getHeight() / r.getWidth();
			double height = Math.abs(x2 - x1) * ratio;
			if (h == 0 || h == 2) y1 = y2 - height;
			else y2 = y1 + height;
		}
		if (dest == null) dest = new Rectangle2D.Double();
		dest.setFrameFromDiagonal(x1, y1, x2, y2);
		return dest;
	}

	public void mousePressed(MouseEvent e) {
		selectedHandle = getHandleAt(e.getPoint());
		doMousePressed(e);
	}

	public void mouseReleased(MouseEvent e) {
		doMouseReleased(e);
		selectedHandle = -1;
	}

	public void mouseMoved(MouseEvent e) {
		int i = getHandleAt(e.getPoint());
		if (i != indicatedHandle) {
			indicatedHandle = i;
			vcp.getContentPanel().setCursor(i == -1 ? Cursor.getDefaultCursor() : CURSORS[i]);
			vcp.getRepaintable().repaintAll();
		}
		doMouseMoved(e);
	}
}
