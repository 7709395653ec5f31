package com.t4l.tree;

import com.t4l.util.WatchableVector;

import javax.swing.ListModel;
import javax.swing.tree.MutableTreeNode;

/**
 * The views a document node offers of itself, and the visitor that walks a node and its
 * descendants.
 */
public interface DocumentNodeInterface {

	/**
	 * The node seen as a ListModel of its children.
	 */
	public interface ListModelView extends ListModel {
		public DocumentNode getDocumentNode();
	}

	/**
	 * The node seen as a node of a Swing tree.
	 */
	public interface TreeNodeView extends MutableTreeNode, SurveyableNode {
		public DocumentNode getDocumentNode();
	}

	/**
	 * The node's children seen as a list whose changes can be watched.
	 */
	public static abstract class WatchableVectorView extends WatchableVector {
		public abstract DocumentNode getDocumentNode();
	}

	/**
	 * The selected and expanded state of a tree, to be restored later.
	 */
	public interface TreeState {
		public void restore(DocumentNode root);
	}

	/**
	 * Visits a node; returning false stops the walk.
	 */
	public interface Visitor {
		public boolean visit(DocumentNode node);
	}

	public boolean accept(Visitor visitor);
}
