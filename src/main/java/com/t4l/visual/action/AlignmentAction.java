package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/**
 * Moves each member by its own offset, as aligning or distributing members does. Actions with the
 * same non-null event key merge into one undo step.
 */
public class AlignmentAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	final Object eventKey;

	public AlignmentAction(DocumentEditor docEditor, final DocumentNode[] obj, final double[] dx, final double[] dy,
			Object eventKey) throws LockedException {
		super(docEditor, obj, new Runnable() {
			public void run() {
				for (int i = 0; i < obj.length; i++) {
					if (obj[i] instanceof VisualMember) ((VisualMember) obj[i]).translate(dx[i], dy[i]);
				}
			}
		});
		this.eventKey = eventKey;
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof AlignmentAction) || eventKey == null) return false;
		AlignmentAction earlier = (AlignmentAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		before = earlier.before;
		return true;
	}
}
