/*
 * Turns each frame's duration in seconds into a cadence in that frame's own time units and stores
 * it. Actions with the same non-null event key merge by adopting the earlier action's
 * before-state.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;

/** Sets how long frames last, in seconds, each in its own time scale. Changes with one event key merge. */
public class SetDurationAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	final Object eventKey;

	public SetDurationAction(DocumentEditor docEditor, final VisualCanvas[] canvases, final float[] durations, Object eventKey)
			throws LockedException {
		super(docEditor, canvases, new Runnable() {
			public void run() {
				for (int i = 0; i < canvases.length; i++) {
					// Rounds to the nearest unit. For example, 1.237 s at a time scale of 100
					// gives 123.7 + 0.5 = 124.2, which is stored as 124. durations is indexed like
					// canvases, so it needs at least as many entries.
					canvases[i].setCadence((int) (durations[i] * canvases[i].getTimeScale() + 0.5));
				}
			}
		});
		this.eventKey = eventKey;
	}

	public boolean isVisual() {
		return false;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof SetDurationAction) || eventKey == null) return false;
		SetDurationAction earlier = (SetDurationAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		before = earlier.before;
		return true;
	}
}
