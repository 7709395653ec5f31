package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

/**
 * The kind of action that changes the order of nodes among their siblings. Editors that show an
 * order refresh when one is performed.
 */
public abstract class ChangeOrderAction extends Action {
	private static final long serialVersionUID = 1L;

	protected ChangeOrderAction(DocumentEditor docEditor, DocumentNode[] nodes) throws LockedException {
		super(docEditor, nodes);
	}
}
