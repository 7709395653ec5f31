package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;

import java.awt.Rectangle;
import java.io.File;

/**
 * Splits the selected merged cells of a table back into single rows (horizontal) or single
 * columns. Each selected cell keeps its first row or column; the others get new empty cells.
 */
class SplitCellsAction extends Action
{
	boolean horizontal;

	public SplitCellsAction(DocumentEditor docEditor, VisualTable t, boolean horizontal) throws LockedException {
		super(docEditor, new DocumentNode[]{ t });
		this.horizontal = horizontal;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	File oldTable = null, newTable = null;
	/**
	 * The first run snapshots the table before and after splitting; a redo restores the
	 * after-snapshot.
	 */
	protected void doWork() throws Exception {
		VisualTable table = (VisualTable)getChangedObjects()[0];
		if (oldTable == null)
			oldTable = writeObject(table);
		if (newTable == null) {
			splitCells(table, horizontal);
			newTable = writeObject(table);
		}
		else
			table.assign(readObject(newTable));
	}

	protected void undoWork() throws Exception {
		VisualTable table = (VisualTable)getChangedObjects()[0];
		table.assign(readObject(oldTable));
	}

	/** A cell counts as selected when it or something in it is. */
	static boolean isSelected(DocumentNode n) {
		if (n.isSelected())
			return true;
		for (int i = 0; i < n.getChildCount(); i++) {
			if (isSelected(n.getChildAt(i)))
				return true;
		}
		return false;
	}

	static void splitCells(VisualTable table, boolean rows) {
		for (int i = table.getChildCount() - 1; i >= 0; i--) {
			VisualMember m = (VisualMember)table.getChildAt(i);
			Rectangle c = VisualTable.getCell(m);
			if (c == null || !isSelected(m))
				continue;
			int pos = rows ? c.y : c.x;
			int span = rows ? c.height : c.width;
			for (int k = 1; k < span; k++) {
				VisualMember cell = InsertRowAction.createCell();
				InsertRowAction.setCell(cell, new Rectangle(c), rows, pos + k, 1);
				table.add(cell);
			}
			InsertRowAction.setCell(m, c, rows, pos, 1);
		}
		table.updateChildrenBounds();
	}
}
