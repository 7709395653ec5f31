package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTable;

/**
 * Inserts an empty column after the given column; see InsertRowAction.
 */
class InsertColumnAction extends InsertRowAction
{
	public InsertColumnAction(DocumentEditor docEditor, VisualTable t, int index) throws LockedException {
		super(docEditor, t, index, false);
	}
}
