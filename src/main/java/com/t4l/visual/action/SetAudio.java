/*
 * Stores one audio entry under AudioUtilities.KEY_AUDIO on each node, and on undo gives each node
 * back its own earlier entry. Old values are captured on the first doWork only. An action with the
 * same non-null event key takes the earlier action's old values, so undo goes back to the state
 * before the whole run.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Repaintable;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;

/** Gives pages or frames the audio that plays with them; null takes it away. */
public class SetAudio extends Action {

	private static final long serialVersionUID = 1L;

	final AudioEntry entry;
	final Object eventKey;
	Object[] oldValues;

	public SetAudio(Repaintable repaintable, Object[] nodes, SelectionModel selectionModel, AudioEntry entry, Object eventKey)
			throws LockedException {
		super(repaintable, SetAlignmentAction.nodes(nodes), selectionModel);
		this.entry = entry;
		this.eventKey = eventKey;
	}

	public boolean isVisual() {
		return false;
	}

	protected void doWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		// Captured only once, so a redo does not record the entry it already set as the old value.
		if (oldValues == null) {
			oldValues = new Object[obj.length];
			for (int i = 0; i < obj.length; i++) {
				oldValues[i] = obj[i].getValue(AudioUtilities.KEY_AUDIO);
			}
		}
		for (int i = 0; i < obj.length; i++) {
			obj[i].setValue(AudioUtilities.KEY_AUDIO, entry);
		}
	}

	protected void undoWork() throws Exception {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			obj[i].setValue(AudioUtilities.KEY_AUDIO, oldValues[i]);
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof SetAudio) || eventKey == null) return false;
		SetAudio earlier = (SetAudio) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		oldValues = earlier.oldValues;
		return true;
	}
}
