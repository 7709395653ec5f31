package com.t4l.action;

import com.t4l.tree.DocumentNode;

import java.util.Vector;

/**
 * Performs several actions as one: they are done in order and undone in reverse order.
 * The selection before is the first action's, the selection after is the last action's.
 */
public class CombinedAction extends Action {
	private static final long serialVersionUID = 1L;

	Action[] actions;

	public CombinedAction(Action a, Action b) throws LockedException {
		this(new Action[] { a, b });
	}

	public CombinedAction(Action a, Action b, Action c) throws LockedException {
		this(new Action[] { a, b, c });
	}

	public CombinedAction(Vector actions) throws LockedException {
		this((Action[])actions.toArray(new Action[actions.size()]));
	}

	public CombinedAction(Action[] actions) throws LockedException {
		super(actions[0].getDocumentEditor(), getAllChangedObjects(actions),
			cleanNulls(actions[0].getSelectionBeforeAction()), getAllSelectedAfter(actions));
		this.actions = actions;
		for (int i = 0; null == document && i < actions.length; i++) {
			document = actions[i].getDocument();
		}
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].isTransparent()) {
				setTransparent(true);
			}
		}
	}

	/**
	 * Collects the changed objects of all the actions, each once.
	 */
	private static DocumentNode[] getAllChangedObjects(Action[] actions) {
		Vector v = new Vector();
		for (int i = 0; i < actions.length; i++) {
			addAll(v, actions[i].getChangedObjects(false));
		}
		return (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
	}

	/**
	 * Collects what all the actions select afterwards, each once.
	 */
	private static DocumentNode[] getAllSelectedAfter(Action[] actions) {
		Vector v = new Vector();
		for (int i = 0; i < actions.length; i++) {
			addAll(v, actions[i].getSelectionAfterAction());
		}
		return (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
	}

	private static void addAll(Vector v, DocumentNode[] nodes) {
		for (int j = 0; j < nodes.length; j++) {
			if (null != nodes[j] && !v.contains(nodes[j])) {
				v.add(nodes[j]);
			}
		}
	}

	public boolean abortIfLocked() {
		return false;
	}

	public boolean isVCPCacheDirty() {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].isVCPCacheDirty()) {
				return true;
			}
		}
		return false;
	}

	public Action[] getActions() {
		return actions;
	}

	protected void doWork() throws Exception {
		for (int i = 0; i < actions.length; i++) {
			actions[i].doAction();
		}
		// Nodes the actions added exist only now, so the changed objects are gathered again.
		DocumentNode[] changed = getAllChangedObjects(actions);
		if (null != document) {
			objectIDs = new long[changed.length];
			for (int i = 0; i < changed.length; i++) {
				objectIDs[i] = changed[i].getID();
			}
		}
		setSelectionAfterAction(getAllSelectedAfter(actions));
	}

	protected void undoWork() throws Exception {
		for (int i = actions.length - 1; i >= 0; i--) {
			actions[i].undoAction();
		}
		setSelectionBeforeAction(cleanNulls(actions[0].getSelectionBeforeAction()));
	}

	private static DocumentNode[] cleanNulls(DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			if (null != nodes[i]) {
				v.add(nodes[i]);
			}
		}
		return (DocumentNode[])v.toArray(new DocumentNode[v.size()]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
