/*
 * Runs the row-removal steps with the direction flag false, so cells shift along x and width
 * instead of y and height.
 */
package com.t4l.wb.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTable;

/**
 * Removes a column; see RemoveRowAction.
 */
class RemoveColumnAction extends RemoveRowAction
{
	public RemoveColumnAction(DocumentEditor docEditor, VisualTable t, int index) throws LockedException {
		super(docEditor, t, index, false);
	}
}
