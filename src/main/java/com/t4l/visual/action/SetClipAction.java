package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.Shape;

/**
 * Sets or removes the clipping of members: a given shape, the outline of a shape member laid
 * over the member (which is then taken away), or none. Changes of one drag (one event key) merge.
 */
public class SetClipAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	Object eventKey;

	/**
	 * @param includeTransform whether the shape is in canvas coordinates rather than the member's
	 *          own; null removes the clipping.
	 */
	public SetClipAction(DocumentEditor docEditor, final VisualMember m, final Shape clip, final boolean includeTransform,
			Object eventKey) throws LockedException {
		super(docEditor, new DocumentNode[] { m }, new Runnable() {
			public void run() {
				m.setClipping(clip, includeTransform);
			}
		});
		this.eventKey = eventKey;
	}

	/** Clips the member to the outline of the shape, which leaves the canvas. */
	public SetClipAction(DocumentEditor docEditor, final VisualMember m, final VisualShape shape) throws LockedException {
		super(docEditor, CombineShapesAction.canvasOf(new DocumentNode[] { m, shape }), new Runnable() {
			public void run() {
				m.setClipping(shape.getTransform().createTransformedShape(shape.getUntransformedOutline(false)), true);
				shape.removeFromParent();
			}
		});
	}

	/**
	 * @param remove when true the clipping of the members is removed; otherwise each keeps the
	 *          clipping it has, fitted to its bounds.
	 */
	public SetClipAction(DocumentEditor docEditor, DocumentNode[] nodes, final boolean remove) throws LockedException {
		this(docEditor, DocumentNodeUtils.isolateInstancesOf(nodes, VisualMember.class), remove, 0);
	}

	private SetClipAction(DocumentEditor docEditor, final DocumentNode[] members, final boolean remove, int unused)
			throws LockedException {
		super(docEditor, members, new Runnable() {
			public void run() {
				for (int i = 0; i < members.length; i++) {
					VisualMember m = (VisualMember) members[i];
					Shape c = m.getClipping();
					if (remove || c == null) m.setClipping(null, false);
					else m.setClipping(c.getBounds2D(), false);
				}
			}
		});
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof SetClipAction) || eventKey == null) return false;
		SetClipAction earlier = (SetClipAction) earlierAction;
		if (!eventKey.equals(earlier.eventKey)) return false;
		before = earlier.before;
		return true;
	}
}
