/*
 * Carries a row or column removal as an undoable action on one table: doWork runs removeLine once,
 * writing the table to files before and after, and later redo and undo only reload one of those
 * snapshots into the table. removeLine shifts or shrinks the cell rectangles, drops cells that lie
 * only in the line, rescales the remaining size fractions and shrinks the table's bounds by the
 * removed line's share.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * Removes a row and the cells that lie only in it; the table shrinks by the row's height. Cells
 * merged across the row lose one row.
 */
class RemoveRowAction extends Action
{
	int index;
	boolean rows;

	public RemoveRowAction(DocumentEditor docEditor, VisualTable t, int index) throws LockedException {
		this(docEditor, t, index, true);
	}

	RemoveRowAction(DocumentEditor docEditor, VisualTable t, int index, boolean rows) throws LockedException {
		super(docEditor, new DocumentNode[]{ t });
		this.index = index;
		this.rows = rows;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	/**
	 * Snapshot files: oldTable holds the table before the first run and newTable the table after
	 * it; each stays null until doWork first writes it.
	 */
	File oldTable = null, newTable = null;
	/**
	 * The first run snapshots the table before and after removing; a redo restores the
	 * after-snapshot.
	 */
	protected void doWork() throws Exception {
		VisualTable table = (VisualTable)getChangedObjects()[0];
		if (oldTable == null)
			oldTable = writeObject(table);
		if (newTable == null) {
			removeLine(table, index, rows);
			newTable = writeObject(table);
		}
		else
			table.assign(readObject(newTable));
	}

	protected void undoWork() throws Exception {
		VisualTable table = (VisualTable)getChangedObjects()[0];
		table.assign(readObject(oldTable));
	}

	/**
	 * Takes the row (or column) at index at out of the table.
	 */
	static void removeLine(VisualTable table, int at, boolean rows) {
		int count = rows ? table.getRows() : table.getCols();
		float[] percents = rows ? table.getRowPercents() : table.getColPercents();
		Rectangle2D bounds = table.getUntransformedBounds();
		double size = rows ? bounds.getHeight() : bounds.getWidth();
		// Size of the line in document units, its fraction times the table size; for example 0.25
		// of a table 200 high gives 50.
		double removed = percents[at] * size;

		// Children are walked from the end so that removing one does not shift the indices still
		// to be visited.
		for (int i = table.getChildCount() - 1; i >= 0; i--) {
			VisualMember m = (VisualMember)table.getChildAt(i);
			Rectangle c = VisualTable.getCell(m);
			if (c == null)
				continue;
			int pos = rows ? c.y : c.x;
			int span = rows ? c.height : c.width;
			// Example with at = 2: a cell at row 3 moves to row 2, a one-row cell at row 2 is
			// removed, and a cell at row 1 spanning 3 rows covers row 2 and keeps row 1 with span
			// 2; a cell at row 0 spanning 2 ends before row 2 and is left alone.
			if (pos > at)
				InsertRowAction.setCell(m, c, rows, pos - 1, span);
			else if (pos + span > at && span == 1)
				table.remove(m);
			else if (pos + span > at)
				InsertRowAction.setCell(m, c, rows, pos, span - 1);
		}

		// Each kept fraction is rescaled to the smaller size: rows 0.5, 0.25, 0.25 of height 200
		// with at = 1 remove 50, and the kept rows become 100/150 and 50/150, about 0.667 and
		// 0.333, which again sum to 1.
		float[] newPercents = new float[count - 1];
		for (int i = 0, j = 0; i < count; i++) {
			if (i != at)
				newPercents[j++] = (float)(percents[i] * size / (size - removed));
		}
		// The count drops by one to match the fraction array of length count - 1.
		table.setValue(rows ? VisualTable.ROWS_KEY : VisualTable.COLS_KEY, new Integer(count - 1));
		if (rows) {
			table.setRowPercents(newPercents);
			// Only the height changes while x, y and width keep their values, so the bottom edge
			// moves up by the removed row's share.
			bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth(), size - removed);
		} else {
			table.setColPercents(newPercents);
			bounds.setRect(bounds.getX(), bounds.getY(), size - removed, bounds.getHeight());
		}
		// The changed rectangle is passed back through setUntransformedBounds to apply the new
		// size.
		table.setUntransformedBounds(bounds);
	}
}
