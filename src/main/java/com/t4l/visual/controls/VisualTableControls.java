package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

/**
 * Cells of tables: a click into a selected table selects the cell under the mouse, a shift-click
 * or a drag the cells between, the selected cells are outlined, and a member dropped on a cell
 * takes that cell's place.
 */
public class VisualTableControls extends VisualComponentControls {

	private static final String KEY = "visual table controls";

	final VisualCanvasPanel vcp;
	final DocumentEditor docEditor;

	public VisualTableControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
		vcp.putClientProperty(KEY, this);
	}

	/** The table controls of the panel. */
	public static VisualTableControls get(VisualCanvasPanel vcp) {
		return (VisualTableControls) vcp.getClientProperty(KEY);
	}

	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	/** Another control took the event and may have moved the selection: the cell outlines are drawn again. */
	public void eventWasConsumed(AWTEvent e) {
		vcp.getRepaintable().repaintAll();
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(c instanceof VisualMember) || !(c.getParent() instanceof VisualTable)) return false;
		VisualTable t = (VisualTable) c.getParent();
		Rectangle2D r = t.getMemberCellBounds((VisualMember) c, true);
		if (r == null) return false;
		g.setTransform(abstractTransform);
		g.setStroke(new BasicStroke(0));
		g.setColor(Color.blue);
		g.draw(r);
		return true;
	}

	/** The cell the press started from, while the mouse is down on a table. */
	private VisualMember anchor;
	private boolean dragging;

	/**
	 * A press on a cell of a selected table selects the cell with its table; a shift-press or a
	 * drag selects the cells from the cell pressed first to the one under the mouse. A right click
	 * is left for the contextual menu.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (!(m instanceof VisualTable) || !(e instanceof MouseEvent) || VisualCanvasPanel.isPopupTrigger((MouseEvent) e)) return false;
		VisualTable t = (VisualTable) m;
		if (e.getID() == MouseEvent.MOUSE_RELEASED) dragging = false;
		if (e.getID() == MouseEvent.MOUSE_DRAGGED) return dragging && anchor.getParent() == t && select(t, anchor, t.getChildAt(p));
		if (e.getID() != MouseEvent.MOUSE_PRESSED) return false;
		if (!vcp.getSelectionModel().contains(m) && !isCellSelected(t)) return false;
		VisualMember cell = t.getChildAt(p);
		if (cell == null) return false;
		if (!((MouseEvent) e).isShiftDown() || anchor == null || anchor.getParent() != t) anchor = cell;
		dragging = true;
		return select(t, anchor, cell);
	}

	/** Selects the table and the cells of the rectangle the two cells span, with what they hold. */
	private boolean select(VisualTable t, VisualMember from, VisualMember to) {
		if (to == null) return true;
		Rectangle r = VisualTable.getCell(from).union(VisualTable.getCell(to));
		Vector v = new Vector();
		for (int i = 0; i < t.getChildCount(); i++) {
			if (r.intersects(VisualTable.getCell(t.getChildAt(i)))) {
				v.add(t.getChildAt(i));
				v.addAll(Arrays.asList(t.getChildAt(i).getChildArray()));
			}
		}
		v.add(t);
		vcp.getSelectionModel().setSelection((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
		vcp.getSelectionModel().setLeadingSelection(to);
		return true;
	}

	private boolean isCellSelected(VisualTable t) {
		DocumentNode[] s = vcp.getSelectionModel().getSelection();
		for (int i = 0; i < s.length; i++) {
			if (s[i].isDescendantOf(t)) return true;
		}
		return false;
	}

	/** A member dropped on a table cell replaces the cell's member. */
	public boolean drop(Object[] obj, VisualMember[] m, Point p, int dropAction) {
		if (m == null || m.length == 0 || p == null) return false;
		Point2D ap = vcp.transformToAbstract(p);
		VisualComponent c = vcp.getComponentAtPoint(ap, false, 0, false, false, false, false);
		if (!(c instanceof VisualTable)) return false;
		VisualTable t = (VisualTable) c;
		VisualMember cell = t.getChildAt(ap);
		if (cell == null) return false;
		Rectangle place = VisualTable.getCell(cell);
		try {
			ChangeObjectsAction action = new ChangeObjectsAction(docEditor, t);
			t.add(m[0], place.x, place.y);
			docEditor.getActionManager().perform(action);
			return true;
		} catch (LockedException e) {
			return false;
		}
	}
}
