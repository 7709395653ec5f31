/*
 * Checks that AddAction, RemoveAction, ChangeOrderAction and CombinedAction change a canvas's
 * children, and that undo puts them back. Children are compared by their IDs, which stay the same
 * across undo and redo. Index 0 is the back and the last index is the front, as the moves to front
 * and to back show.
 */
package com.t4l.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

public class UndoTest {

	static VisualShape shape() {
		// A 40 x 20 rectangle, small enough to sit inside the 400 x 300 canvas.
		VisualShape s = new VisualShape();
		s.setShape(new Rectangle2D.Double(0, 0, 40, 20), true);
		return s;
	}

	@Test
	public void addCentersSelectsAndUndoesAndRedoes() throws Exception {
		SimpleDocumentEditor editor = new SimpleDocumentEditor();
		VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300, false);
		VisualShape a = shape();
		AddAction add = new AddAction(editor, canvas, a, true, 0);
		add.doAction();
		assertSame(a, canvas.getChildAt(0));
		// The shape is centred on the canvas: 400 / 2 = 200.
		assertEquals(200, a.getBounds().getCenterX(), 1e-6);
		assertSame(a, editor.getSelectionModel().getSelection()[0]);
		long id = a.getID();
		// Undo takes the shape out again, and doing the action a second time puts back a shape
		// with the same ID.
		add.undoAction();
		assertEquals(0, canvas.getChildCount());
		add.doAction();
		assertEquals(id, canvas.getChildAt(0).getID());
	}

	@Test
	public void removeAndReorderUndoToTheOldPlaces() throws Exception {
		SimpleDocumentEditor editor = new SimpleDocumentEditor();
		VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300, false);
		// CombinedAction runs all three adds in one doAction call.
		new CombinedAction(new AddAction(editor, canvas, shape(), false, 1), new AddAction(editor, canvas, shape(), false, 1),
				new AddAction(editor, canvas, shape(), false, 1)).doAction();
		long[] ids = { canvas.getChildAt(0).getID(), canvas.getChildAt(1).getID(), canvas.getChildAt(2).getID() };

		ChangeOrderAction toFront = new ChangeOrderAction(editor, new DocumentNode[] { canvas.getChildAt(0) }, ChangeOrderAction.TO_FRONT);
		// To front moves the bottom shape to the last index, 2, and undo returns it to 0.
		toFront.doAction();
		assertEquals(ids[0], canvas.getChildAt(2).getID());
		toFront.undoAction();
		assertEquals(ids[0], canvas.getChildAt(0).getID());

		// The nodes are given as index 2, then index 0. Removing both leaves ids[1] alone at 0,
		// and undo restores all three at their old indexes despite that order.
		RemoveAction remove = new RemoveAction(editor, new DocumentNode[] { canvas.getChildAt(2), canvas.getChildAt(0) });
		remove.doAction();
		assertEquals(ids[1], canvas.getChildAt(0).getID());
		remove.undoAction();
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], canvas.getChildAt(i).getID());
		}
	}

	@Test
	public void sendingTheLastTwoToBackUndoesToTheOldOrder() throws Exception {
		SimpleDocumentEditor editor = new SimpleDocumentEditor();
		VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300, false);
		for (int i = 0; i < 4; i++) {
			new AddAction(editor, canvas, shape(), false, 1).doAction();
		}
		long[] ids = { canvas.getChildAt(0).getID(), canvas.getChildAt(1).getID(), canvas.getChildAt(2).getID(), canvas.getChildAt(3).getID() };

		// Moving the last two to the back puts them at 0 and 1 in their old order and shifts the
		// others up.
		ChangeOrderAction toBack = new ChangeOrderAction(editor, new DocumentNode[] { canvas.getChildAt(2), canvas.getChildAt(3) }, ChangeOrderAction.TO_BACK);
		toBack.doAction();
		assertEquals(ids[2], canvas.getChildAt(0).getID());
		assertEquals(ids[3], canvas.getChildAt(1).getID());
		toBack.undoAction();
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], canvas.getChildAt(i).getID());
		}
	}

	@Test
	public void bringingTwoAdjacentShapesForwardMovesBoth() throws Exception {
		SimpleDocumentEditor editor = new SimpleDocumentEditor();
		VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300, false);
		for (int i = 0; i < 3; i++) {
			new AddAction(editor, canvas, shape(), false, 1).doAction();
		}
		long[] ids = { canvas.getChildAt(0).getID(), canvas.getChildAt(1).getID(), canvas.getChildAt(2).getID() };

		// Forward moves each of the two up one place, so [0, 1, 2] becomes [2, 0, 1]. The two stay
		// adjacent, and the shape that was above them drops beneath them.
		new ChangeOrderAction(editor, new DocumentNode[] { canvas.getChildAt(0), canvas.getChildAt(1) }, ChangeOrderAction.FORWARD).doAction();
		assertEquals(ids[2], canvas.getChildAt(0).getID());
		assertEquals(ids[0], canvas.getChildAt(1).getID());
		assertEquals(ids[1], canvas.getChildAt(2).getID());
	}
}
