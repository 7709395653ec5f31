/*
 * Undoable action that puts one units value on every changed node, which must each be a
 * VisualCanvas. The first run saves each node's previous units so that undo can put them back.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.util.Hashtable;

class SetUnitsAction extends Action {

	/**
	 * Maps each node's ID (as a Long) to its units (as an Integer) from before the first run.
	 */
	Hashtable oldUnits;
	int newUnits;

	public SetUnitsAction(DocumentEditor docEditor,
			VisualCanvas[] canvases, int newUnits)
			throws LockedException {
		super(docEditor, canvases);
		this.newUnits = newUnits;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		// Do not concatenate with any earlier actions
		return false;
	}

	protected void doWork() throws Exception {
		DocumentNode[] nodes = getChangedObjects();
		// Values are captured only once, so a later run of doWork reuses the values saved before
		// the first change.
		if (oldUnits == null) {
			oldUnits = new Hashtable();
			for (int i = 0; i < nodes.length; i++) {
				VisualCanvas vc = (VisualCanvas) nodes[i];
				int value = vc.getUnits();
				oldUnits.put(new Long(nodes[i].getID()), new Integer(value));
			}
		}
		for (int i = 0; i < nodes.length; i++) {
			VisualCanvas vc = (VisualCanvas) nodes[i];
			vc.setUnits(newUnits);
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode[] nodes = getChangedObjects();
		for (int i = 0; i < nodes.length; i++) {
			VisualCanvas vc = (VisualCanvas) nodes[i];
			// The lookup needs doWork to have run first. A node whose ID was not recorded would
			// give a null here.
			int oldUnit = ((Integer)oldUnits.get(new Long(nodes[i].getID()))).intValue();
			vc.setUnits(oldUnit);
		}
	}

	private static final long serialVersionUID = 1;

}
