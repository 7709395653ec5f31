package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;

import javax.swing.JTree;

/**
 * Moves nodes to a place in the tree (frames between groups, pages in a site). Undo puts each
 * node back under its old parent at its old index. The tree, if given, keeps its expanded rows.
 * The nodes and parents are looked up by ID each time, as another action's undo may have put
 * copies in their places.
 */
public class ReorderAction extends Action {

	private static final long serialVersionUID = 1L;

	final TreePosition position;
	final transient JTree tree;
	DocumentNode[] oldParents;
	int[] oldIndices;

	public ReorderAction(DocumentEditor docEditor, DocumentNode[] nodes, TreePosition position, JTree tree) throws LockedException {
		super(docEditor, nodes);
		this.position = (TreePosition) position.clone();
		this.tree = tree;
		setSelectionAfterAction(nodes);
	}

	/** The node that now holds n's ID, or n when none does. */
	DocumentNode current(DocumentNode n) {
		DocumentNode c = n == null ? null : getDocument().getObjectID(n.getID());
		return c == null ? n : c;
	}

	protected void doWork() throws Exception {
		DocumentNode[] nodes = getChangedObjects();
		TreePosition p = new TreePosition();
		p.setPosition(current(position.sibling), current(position.parent));
		DocumentNode root = p.parent;
		while (root.getParent() != null) root = root.getParent();
		DocumentNode.TreeState state = tree == null ? null : root.createTreeState(tree);
		oldParents = new DocumentNode[nodes.length];
		oldIndices = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			oldParents[i] = nodes[i].getParent();
			oldIndices[i] = oldParents[i] == null ? -1 : oldParents[i].getIndex(nodes[i]);
		}
		TreePosition.removeNodeFromParent(getTreeModel(), nodes);
		p.insertNode(nodes, getTreeModel(), false);
		if (state != null) root.restoreTreeState(state, tree, false, true, true);
	}

	protected void undoWork() throws Exception {
		DocumentNode[] nodes = getChangedObjects();
		TreePosition.removeNodeFromParent(getTreeModel(), nodes);
		// Put back in order of old index so that each index is right when its node goes in.
		boolean[] done = new boolean[nodes.length];
		for (int k = 0; k < nodes.length; k++) {
			int next = -1;
			for (int i = 0; i < nodes.length; i++) {
				if (!done[i] && (next == -1 || oldIndices[i] < oldIndices[next])) next = i;
			}
			done[next] = true;
			DocumentNode parent = current(oldParents[next]);
			if (parent == null) continue;
			int index = Math.min(Math.max(0, oldIndices[next]), parent.getChildCount());
			TreePosition.forChildIndex(parent, index).insertNode(nodes[next], getTreeModel(), false);
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
