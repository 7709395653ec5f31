/*
 * Undoable merge of a table's cells, replayed from file snapshots. The first doWork saves the
 * table before and after mergeCells and sets the new selection. Redo reloads the after-snapshot,
 * and undo reloads the before-snapshot.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;

import java.io.File;
import java.util.Vector;

class MergeCellsAction extends Action
{
	public MergeCellsAction(DocumentEditor docEditor,
			VisualTable t) throws LockedException {
		super(docEditor, new DocumentNode[]{ t });
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	/**
	 * Both are null until the first doWork; once newTable is set, later doWork calls are treated
	 * as redo.
	 */
	File oldTable = null, newTable = null;
	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		VisualTable table = (VisualTable)obj[0];
		if (oldTable == null) {
			oldTable = writeObject(table);
		}
		if (newTable == null) {
			VisualComponent t = table.mergeCells();
			newTable = writeObject(table);
			// The selection runs from the merge result up through its parents and stops before the
			// first VisualCanvas; a scroll-pane result also adds its first child ahead of itself.
			Vector v = new Vector();
			if (t instanceof VisualScrollPane)
				v.add(((VisualScrollPane)t).getChildAt(0));
			while (t != null) {
				if (t instanceof VisualCanvas)
					break;
				v.add(t);
				t = (VisualComponent)t.getParent();
			}

			VisualMember[] array = (VisualMember[])v.toArray(new VisualMember[v.size()]);
			setSelectionAfterAction(array);
		}
		else
			table.assign(readObject(newTable));
	}

	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		VisualTable table = (VisualTable)obj[0];
		table.assign(readObject(oldTable));
	}
}
