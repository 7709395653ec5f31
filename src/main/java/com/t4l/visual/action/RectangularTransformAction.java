package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.geom.RectangularTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.geom.Rectangle2D;
import java.io.File;

/**
 * Scales and moves members as their common rectangle is dragged to a new one. The transform maps
 * the rectangle the drag started from; actions of one drag (one event key) merge, and each applies
 * its transform to the members as they were when the drag began.
 */
public class RectangularTransformAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	final Object eventKey;
	final Rectangle2D originalRect;
	private boolean fromStart;

	public RectangularTransformAction(DocumentEditor docEditor, final VisualMember[] members, Rectangle2D originalRect,
			final RectangularTransform t, Object eventKey) throws LockedException {
		super(docEditor, members, null);
		this.eventKey = eventKey;
		this.originalRect = originalRect;
		runnable = new Runnable() {
			public void run() {
				if (fromStart) restoreBefore();
				for (int i = 0; i < members.length; i++) {
					members[i].transform(t);
				}
			}
		};
	}

	/** Puts the members back as they were before the drag. */
	void restoreBefore() {
		DocumentNode[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++) {
			File f = (File) before.get(new Long(obj[i].getID()));
			if (f != null) ((Assignable) obj[i]).assign(readObject(f));
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof RectangularTransformAction) || eventKey == null) return false;
		RectangularTransformAction earlier = (RectangularTransformAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey) || !originalRect.equals(earlier.originalRect)) return false;
		before = earlier.before;
		fromStart = true;
		return true;
	}
}
