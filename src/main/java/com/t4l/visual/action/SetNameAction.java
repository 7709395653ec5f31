/*
 * Gives every node the same name and keeps the old names for undo. After both doing and undoing,
 * the window's tree model is told that each node changed. The constructor refuses an empty set of
 * changed nodes.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

import javax.swing.tree.DefaultTreeModel;

/** Renames nodes. Renames with one event key merge. */
public class SetNameAction extends Action {

	private static final long serialVersionUID = 1L;

	final String name;
	final Object eventKey;
	String[] oldNames;

	public SetNameAction(DocumentEditor docEditor, DocumentNode[] nodes, String name, Object eventKey) throws LockedException {
		super(docEditor, nodes);
		this.name = name;
		this.eventKey = eventKey;
		if (getChangedObjects().length == 0) {
			throw new IllegalArgumentException("Nothing would be renamed by this action.");
		}
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		// Captured only while unset, which covers a redo and also a merge that has already adopted
		// the earlier action's names.
		if (oldNames == null) {
			oldNames = new String[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldNames[i] = obj[i].getName();
			}
		}
		for (int i = 0; i < obj.length; i++) {
			obj[i].setName(name);
		}
		namesChanged(obj);
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			obj[i].setName(oldNames[i]);
		}
		namesChanged(obj);
	}

	/** Tells the window's tree model that the nodes changed, so their rows take the names' widths. */
	void namesChanged(DocumentNode[] obj) {
		DefaultTreeModel model = getTreeModel();
		// When there is no tree model, the loop condition fails at once and nothing is notified.
		for (int i = 0; model != null && i < obj.length; i++) {
			model.nodeChanged(obj[i].getTreeNodeView());
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof SetNameAction) || eventKey == null) return false;
		SetNameAction earlier = (SetNameAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		// Adopting the earlier names lets undo restore the names from before the whole run of
		// same-key renames.
		oldNames = earlier.oldNames;
		return true;
	}
}
