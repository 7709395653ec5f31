package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * Inserts an empty row after the given row. The new row is as high as that row, and the table
 * grows by that much. Cells merged across the place of the new row span it too.
 */
class InsertRowAction extends Action
{
	int index;
	boolean rows;

	public InsertRowAction(DocumentEditor docEditor, VisualTable t, int index) throws LockedException {
		this(docEditor, t, index, true);
	}

	InsertRowAction(DocumentEditor docEditor, VisualTable t, int index, boolean rows) throws LockedException {
		super(docEditor, new DocumentNode[]{ t });
		this.index = index;
		this.rows = rows;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	File oldTable = null, newTable = null;
	/**
	 * The first run snapshots the table before and after inserting; a redo restores the
	 * after-snapshot.
	 */
	protected void doWork() throws Exception {
		VisualTable table = (VisualTable)getChangedObjects()[0];
		if (oldTable == null)
			oldTable = writeObject(table);
		if (newTable == null) {
			insertLine(table, index + 1, rows);
			newTable = writeObject(table);
		}
		else
			table.assign(readObject(newTable));
	}

	protected void undoWork() throws Exception {
		VisualTable table = (VisualTable)getChangedObjects()[0];
		table.assign(readObject(oldTable));
	}

	/** An empty text cell, as a new table has. */
	static VisualMember createCell() {
		return VisualScrollPane.create(new VisualTextBox("", true), false, false, null);
	}

	/**
	 * Sets the place (row or column) and the span of a cell along one direction.
	 */
	static void setCell(VisualMember m, Rectangle c, boolean rows, int pos, int span) {
		if (rows) {
			c.y = pos;
			c.height = span;
		} else {
			c.x = pos;
			c.width = span;
		}
		m.setValue(VisualTable.CELL_KEY, c, true);
	}

	/**
	 * Gives the table a new row (or column) at index at, sized as the one before it.
	 */
	static void insertLine(VisualTable table, int at, boolean rows) {
		int count = rows ? table.getRows() : table.getCols();
		float[] percents = rows ? table.getRowPercents() : table.getColPercents();
		Rectangle2D bounds = table.getUntransformedBounds();
		double size = rows ? bounds.getHeight() : bounds.getWidth();
		double added = percents[Math.max(0, Math.min(at - 1, count - 1))] * size;

		for (int i = 0; i < table.getChildCount(); i++) {
			VisualMember m = (VisualMember)table.getChildAt(i);
			Rectangle c = VisualTable.getCell(m);
			if (c == null)
				continue;
			int pos = rows ? c.y : c.x;
			int span = rows ? c.height : c.width;
			if (pos >= at)
				setCell(m, c, rows, pos + 1, span);
			else if (pos + span > at)
				setCell(m, c, rows, pos, span + 1);
		}

		float[] newPercents = new float[count + 1];
		for (int i = 0, j = 0; i < newPercents.length; i++) {
			double d = (i == at) ? added : percents[j++] * size;
			newPercents[i] = (float)(d / (size + added));
		}
		table.setValue(rows ? VisualTable.ROWS_KEY : VisualTable.COLS_KEY, new Integer(count + 1));
		if (rows) {
			table.setRowPercents(newPercents);
			bounds.setRect(bounds.getX(), bounds.getY(), bounds.getWidth(), size + added);
		} else {
			table.setColPercents(newPercents);
			bounds.setRect(bounds.getX(), bounds.getY(), size + added, bounds.getHeight());
		}
		table.setUntransformedBounds(bounds);

		int across = rows ? table.getCols() : table.getRows();
		for (int k = 0; k < across; k++) {
			int col = rows ? k : at;
			int row = rows ? at : k;
			if (table.getChildAt(col, row) == null)
				table.add(createCell(), col, row);
		}
	}
}
