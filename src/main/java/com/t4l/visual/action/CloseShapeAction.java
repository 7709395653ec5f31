/*
 * Takes the VisualShape instances out of the editor's selection and gives them to
 * ChangeObjectsAction, together with a runnable that sets every path of each shape closed or open.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualShape;

/** Closes or opens every path of the selected shapes. */
public class CloseShapeAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public CloseShapeAction(DocumentEditor docEditor, final boolean closed) throws LockedException {
		// The selection is read when the action is built, not when its runnable runs.
		this(docEditor, DocumentNodeUtils.isolateInstancesOf(docEditor.getSelectionModel().getSelection(), VisualShape.class), closed);
	}

	private CloseShapeAction(DocumentEditor docEditor, final DocumentNode[] shapes, final boolean closed) throws LockedException {
		super(docEditor, shapes, new Runnable() {
			public void run() {
				for (int i = 0; i < shapes.length; i++) {
					VisualShape s = (VisualShape) shapes[i];
					// The path count is read anew for each shape, so shapes with any number of
					// paths are all covered.
					for (int p = 0; p < s.getPathCount(); p++) {
						s.setPathClosed(p, closed);
					}
				}
			}
		});
	}
}
