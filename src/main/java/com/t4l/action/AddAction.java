package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.geom.Rectangle2D;

/**
 * Adds nodes to a parent. The added nodes are selected afterwards; undo removes them again.
 * The type tells listeners how the nodes came in (0 for a new object, 2 for a paste or drop...).
 */
public class AddAction extends Action {
	private static final long serialVersionUID = 1L;

	DocumentNode parent;
	DocumentNode[] children;
	TreePosition position;
	int index;
	boolean center;
	int type;
	ChildData[] childData;

	public AddAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode child, boolean center, int type) throws LockedException {
		this(docEditor, parent, new DocumentNode[] { child }, -1, center, type);
	}

	public AddAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode child, int index, boolean center, int type) throws LockedException {
		this(docEditor, parent, new DocumentNode[] { child }, index, center, type);
	}

	public AddAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode[] children, boolean center, int type) throws LockedException {
		this(docEditor, parent, children, -1, center, type);
	}

	public AddAction(DocumentEditor docEditor, TreePosition position, DocumentNode[] children, boolean center, int type) throws LockedException {
		this(docEditor, position.parent, children, -1, center, type);
		this.position = position;
	}

	/**
	 * @param index the insertion index among the parent's children; -1 appends
	 */
	public AddAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode[] children, int index, boolean center, int type) throws LockedException {
		super(docEditor, children);
		if (parent instanceof VisualComponent && ((VisualComponent)parent).isLocked()) {
			throw new LockedException();
		}
		this.parent = parent;
		this.children = cloneArray(children);
		this.index = index;
		this.center = center;
		this.type = type;
		// The nodes are not in the document yet, so the action works in the parent's.
		document = parent.getDocument();
		if (null != selectionModel) {
			setSelectionBeforeAction(selectionModel.getSelection());
		}
	}

	public int getType() {
		return type;
	}

	protected void doWork() throws Exception {
		if (null == childData) {
			DocumentNode p = document.getObjectID(parent.getID());
			if (null == p) {
				p = parent;
			}
			if (center) {
				centerChildren(p);
			}
			TreePosition pos = position;
			if (null == pos) {
				if (index < 0 || index > p.getChildCount()) {
					pos = TreePosition.forNewChild(p);
				} else {
					pos = TreePosition.forChildIndex(p, index);
				}
			}
			pos.insertNode(children, getTreeModel(), false);
			childData = new ChildData[children.length];
			for (int i = 0; i < children.length; i++) {
				childData[i] = new ChildData(children[i]);
			}
		} else {
			for (int i = 0; i < childData.length; i++) {
				children[i] = childData[i].reinsert();
			}
		}
		document = children[0].getDocument();
		objectIDs = new long[children.length];
		for (int i = 0; i < children.length; i++) {
			objectIDs[i] = children[i].getID();
		}
		setSelectionAfterAction(children);
	}

	protected void undoWork() throws Exception {
		for (int i = childData.length - 1; i >= 0; i--) {
			childData[i].remove();
		}
	}

	/**
	 * Once undone, the nodes are out of the document, and the action hands back the ones it
	 * removed, as the hooks and listeners run after an undo ask for them.
	 */
	public DocumentNode[] getChangedObjects(boolean throwExceptionIfMissing) {
		if (getState() == STATE_UNDONE) {
			return cloneArray(children);
		}
		return super.getChangedObjects(throwExceptionIfMissing);
	}

	/**
	 * Moves the members so that their combined bounds are centered on the canvas.
	 */
	private void centerChildren(DocumentNode p) {
		if (!(p instanceof VisualCanvas)) {
			return;
		}
		VisualCanvas canvas = (VisualCanvas)p;
		Rectangle2D bounds = null;
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof VisualMember) {
				Rectangle2D r = ((VisualMember)children[i]).getBounds();
				if (null == bounds) {
					bounds = (Rectangle2D)r.clone();
				} else {
					bounds.add(r);
				}
			}
		}
		if (null == bounds) {
			return;
		}
		double dx = canvas.getWidth() / 2.0 - bounds.getCenterX();
		double dy = canvas.getHeight() / 2.0 - bounds.getCenterY();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof VisualMember) {
				((VisualMember)children[i]).translate(dx, dy);
			}
		}
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
}
