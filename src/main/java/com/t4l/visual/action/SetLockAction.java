/*
 * Sets the locked flag on the editor's selection as it stood at construction, and on undo gives
 * each node back its previous flag.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

/** Locks or unlocks the selected objects; locked ones are included, so they can be unlocked. */
public class SetLockAction extends Action {

	private static final long serialVersionUID = 1L;

	final boolean locked;
	boolean[] oldValues;

	public SetLockAction(DocumentEditor docEditor, boolean locked) throws LockedException {
		super(docEditor, docEditor.getSelectionModel().getSelection());
		this.locked = locked;
	}

	public boolean abortIfLocked() {
		return false;
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		// Old flags are read on the first run only, so a redo does not overwrite them with the new
		// value.
		if (oldValues == null) {
			oldValues = new boolean[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldValues[i] = obj[i].isLocked();
			}
		}
		for (int i = 0; i < obj.length; i++) {
			obj[i].setLocked(locked);
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			obj[i].setLocked(oldValues[i]);
		}
	}

	/**
	 * Lock changes never merge with an earlier action.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
