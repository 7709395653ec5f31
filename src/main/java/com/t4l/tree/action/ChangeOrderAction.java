package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

import java.util.Vector;

/**
 * Moves nodes among their siblings: one step forward or backward, or all the way to the front
 * or the back. Later siblings are painted over earlier ones, so "front" is the end of the
 * parent's children. Undo puts every node back at its old index.
 */
public class ChangeOrderAction extends Action {
	private static final long serialVersionUID = 1L;

	public static final int TO_FRONT = 0, FORWARD = 1, BACKWARD = 2, TO_BACK = 3;

	int type;
	/** For each node: its parent's ID and its index before the action. */
	long[] parentIDs;
	int[] oldIndices;

	public ChangeOrderAction(DocumentEditor docEditor, DocumentNode[] nodes, int type) throws LockedException {
		super(docEditor, nodes);
		this.type = type;
		setSelectionAfterAction(getChangedObjects());
	}

	protected void doWork() throws Exception {
		DocumentNode[] nodes = getChangedObjects();
		if (oldIndices == null) {
			parentIDs = new long[nodes.length];
			oldIndices = new int[nodes.length];
			for (int i = 0; i < nodes.length; i++) {
				parentIDs[i] = nodes[i].getParent().getID();
				oldIndices[i] = nodes[i].getParent().getIndex(nodes[i]);
			}
		}
		// The nodes are moved parent by parent.
		Vector done = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode parent = nodes[i].getParent();
			if (done.contains(parent)) {
				continue;
			}
			done.add(parent);
			DocumentNode[] siblings = parent.isolateChildren(nodes);
			// DocumentNode's "up" is toward the end of the children, "down" toward the start.
			if (type == TO_FRONT) {
				parent.toFront(siblings, getTreeModel());
			} else if (type == FORWARD) {
				parent.moveUp(siblings, getTreeModel());
			} else if (type == BACKWARD) {
				parent.moveDown(siblings, getTreeModel());
			} else if (type == TO_BACK) {
				parent.toBack(siblings, getTreeModel());
			}
		}
	}

	/**
	 * Brings the nodes to the front, then puts them back in order of their old indices, lowest
	 * first, so each lands where it was.
	 */
	protected void undoWork() throws Exception {
		DocumentNode[] nodes = getChangedObjects();
		Integer[] order = new Integer[nodes.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = new Integer(i);
		}
		for (int i = 1; i < order.length; i++) {
			for (int j = i; j > 0 && oldIndices[order[j].intValue()] < oldIndices[order[j - 1].intValue()]; j--) {
				Integer t = order[j];
				order[j] = order[j - 1];
				order[j - 1] = t;
			}
		}
		for (int i = 0; i < order.length; i++) {
			int k = order[i].intValue();
			DocumentNode parent = getDocument().getObjectID(parentIDs[k]);
			parent.toFront(new DocumentNode[] { nodes[k] }, getTreeModel());
		}
		for (int i = 0; i < order.length; i++) {
			int k = order[i].intValue();
			DocumentNode parent = getDocument().getObjectID(parentIDs[k]);
			parent.toIndex(new DocumentNode[] { nodes[k] }, oldIndices[k], getTreeModel());
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
