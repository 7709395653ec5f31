/*
 * Replaces nodes with one new node. An inner RemoveAction takes the old nodes out, and the new
 * node goes at the index the first old node had. objectIDs holds the old nodes' IDs before doWork
 * and after undoWork, and only the new node's ID after doWork. oldIDs keeps the old IDs across
 * that switch.
 */
package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;

/**
 * Replaces nodes with a new node, which takes the place of the first of them. The new node is
 * selected afterwards; undo puts the old nodes back.
 */
public class ReplaceAction extends Action {
	private static final long serialVersionUID = 1L;

	RemoveAction removal;
	DocumentNode newNode;
	ChildData newData;
	long[] oldIDs;

	public ReplaceAction(DocumentEditor docEditor, DocumentNode oldNode, DocumentNode newNode) throws LockedException {
		this(docEditor, new DocumentNode[] { oldNode }, newNode);
	}

	public ReplaceAction(DocumentEditor docEditor, DocumentNode[] oldNodes, DocumentNode newNode) throws LockedException {
		super(docEditor, oldNodes);
		this.newNode = newNode;
		removal = new RemoveAction(docEditor, oldNodes);
		oldIDs = objectIDs;
	}

	protected void doWork() throws Exception {
		// getChangedObjects reads objectIDs, so the old IDs must be back before the first old node
		// is looked up on a redo.
		objectIDs = oldIDs;
		DocumentNode first = getChangedObjects()[0];
		DocumentNode parent = first.getParent();
		// The index is read before the removal, while first is still in its parent.
		int index = parent.getIndex(first);
		removal.doWork();
		// Only the first run inserts newNode. Later redos reinsert it from the ChildData record,
		// which may hand back a different node object.
		if (null == newData) {
			TreePosition.forChildIndex(parent, index).insertNode(newNode, getTreeModel(), false);
			newData = new ChildData(newNode);
		} else {
			newNode = newData.reinsert();
		}
		objectIDs = new long[] { newNode.getID() };
		setSelectionAfterAction(new DocumentNode[] { newNode });
	}

	protected void undoWork() throws Exception {
		newData.remove();
		removal.undoWork();
		// Reinsertion may give the old nodes new IDs, and RemoveAction writes those into its
		// objectIDs. They are copied here so the next redo finds them.
		oldIDs = removal.objectIDs;
		objectIDs = oldIDs;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
