/*
 * Groups the given members into one group under their common canvas, turning it into a button if
 * asked, and selects the new group once the change is made.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualGroup;

/** Groups members of one canvas, in their place; the group may be made a button. */
public class GroupAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public GroupAction(DocumentEditor docEditor, final Object[] members, final boolean asButton) throws LockedException {
		super(docEditor, CombineShapesAction.canvasOf(nodes(members)), null);
		// The runnable is assigned after super because it calls setSelectionAfterAction on this
		// action, and a super argument cannot refer to this.
		runnable = new Runnable() {
			public void run() {
				AbstractVisualGroup g = VisualGroup.group(members);
				// Only a VisualGroup can be made a button; any other AbstractVisualGroup result
				// ignores asButton.
				if (asButton && g instanceof VisualGroup) ((VisualGroup) g).setButton(true);
				setSelectionAfterAction(new DocumentNode[] { g });
			}
		};
	}

	private static DocumentNode[] nodes(Object[] obj) {
		DocumentNode[] n = new DocumentNode[obj.length];
		for (int i = 0; i < obj.length; i++) {
			n[i] = (DocumentNode) obj[i];
		}
		return n;
	}
}
