package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

/**
 * Removes nodes from their parents. Undo puts them back at their old places.
 */
public class RemoveAction extends Action {
	private static final long serialVersionUID = 1L;

	ChildData[] childData;
	int[] order;

	public RemoveAction(DocumentEditor docEditor, DocumentNode[] nodes) throws LockedException {
		super(docEditor, nodes);
		setSelectionAfterAction(new DocumentNode[0]);
	}

	protected void doWork() throws Exception {
		if (null == childData) {
			DocumentNode[] nodes = getChangedObjects();
			childData = new ChildData[nodes.length];
			for (int i = 0; i < nodes.length; i++) {
				childData[i] = new ChildData(nodes[i]);
			}
			// Later siblings go first, so that each recorded index is the one to reinsert at.
			order = getRemovalOrder();
		}
		for (int i = 0; i < order.length; i++) {
			childData[order[i]].remove();
		}
	}

	protected void undoWork() throws Exception {
		for (int i = order.length - 1; i >= 0; i--) {
			childData[order[i]].reinsert();
		}
		// A reinserted node may have been given a new ID.
		if (null != objectIDs) {
			for (int i = 0; i < childData.length; i++) {
				objectIDs[i] = childData[i].childID;
			}
		}
	}

	/**
	 * Orders the nodes so that a node comes before its earlier siblings.
	 */
	private int[] getRemovalOrder() {
		int[] order = new int[childData.length];
		int[] index = new int[childData.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
			DocumentNode node = document.getObjectID(childData[i].childID);
			index[i] = (null == node || null == node.getParent()) ? -1 : node.getParent().getIndex(node);
		}
		for (int i = 1; i < order.length; i++) {
			for (int j = i; j > 0 && index[order[j]] > index[order[j - 1]]; j--) {
				int t = order[j];
				order[j] = order[j - 1];
				order[j - 1] = t;
			}
		}
		return order;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
