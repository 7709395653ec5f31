/*
 * Builds one undoable step that adds the same children under several parents. It makes one
 * AddAction per parent and passes the array to CombinedAction, which runs them in order and undoes
 * them in reverse. filterParents narrows a parent list to those that can take the children.
 */
package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualComponent;

import java.util.Vector;

/**
 * Adds the same nodes to several parents: the first parent gets the nodes themselves, each
 * other parent gets copies.
 */
public class AddToMultipleAction extends CombinedAction {
	private static final long serialVersionUID = 1L;

	public AddToMultipleAction(DocumentEditor docEditor, DocumentNode[] parents, DocumentNode[] children,
			int index, boolean center, int type) throws LockedException {
		super(createAddActions(docEditor, parents, children, index, center, type));
	}

	/**
	 * Parents must not be empty, because CombinedAction reads actions[0].
	 */
	private static Action[] createAddActions(DocumentEditor docEditor, DocumentNode[] parents, DocumentNode[] children,
			int index, boolean center, int type) throws LockedException {
		Action[] actions = new Action[parents.length];
		for (int i = 0; i < parents.length; i++) {
			DocumentNode[] nodes = children;
			// Only the first parent gets the given nodes, so each AddAction holds its own node
			// objects. With 3 parents and 2 children, parents 1 and 2 each get 2 fresh clones, 4
			// clones in all.
			if (i > 0) {
				nodes = new DocumentNode[children.length];
				for (int j = 0; j < children.length; j++) {
					nodes[j] = children[j].cloneNode();
				}
			}
			actions[i] = new AddAction(docEditor, parents[i], nodes, index, center, type);
		}
		return actions;
	}

	/**
	 * Keeps the parents that are not locked and can accept all the children.
	 */
	public static DocumentNode[] filterParents(DocumentNode[] parents, DocumentNode[] children) {
		Vector v = new Vector();
		for (int i = 0; i < parents.length; i++) {
			// A parent that is not a VisualComponent is never treated as locked.
			if (parents[i] instanceof VisualComponent && ((VisualComponent)parents[i]).isLocked()) {
				continue;
			}
			// The contains check drops repeated parents, so a parent listed twice still gets the
			// children once.
			if (TreePosition.canAcceptChild(parents[i], children, false) && !v.contains(parents[i])) {
				v.add(parents[i]);
			}
		}
		return (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
	}
}
