package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Mirrors members, horizontally or vertically, each about the middle of its own bounds or of the
 * rectangle given for it.
 */
public class FlipAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public FlipAction(DocumentEditor docEditor, DocumentNode[] members, boolean horizontal) throws LockedException {
		this(docEditor, members, horizontal, null);
	}

	/**
	 * @param flipRects for each member the rectangle (in canvas coordinates) it is mirrored in, or
	 *          null to use each member's bounds.
	 */
	public FlipAction(DocumentEditor docEditor, final DocumentNode[] members, final boolean horizontal, final Rectangle2D[] flipRects)
			throws LockedException {
		super(docEditor, members, new Runnable() {
			public void run() {
				for (int i = 0; i < members.length; i++) {
					if (!(members[i] instanceof VisualMember)) continue;
					VisualMember m = (VisualMember) members[i];
					Rectangle2D r = flipRects != null ? flipRects[i] : m.getBounds();
					if (m instanceof VisualImage && m.getTransform().isIdentity()) {
						if (horizontal) ((VisualImage) m).flipHorizontal(r);
						else ((VisualImage) m).flipVertical(r);
						m.setDirty(true);
						continue;
					}
					AffineTransform flip = new AffineTransform();
					flip.translate(r.getCenterX(), r.getCenterY());
					flip.scale(horizontal ? -1 : 1, horizontal ? 1 : -1);
					flip.translate(-r.getCenterX(), -r.getCenterY());
					flip.concatenate(m.getTransform());
					m.setValue(VisualMember.TRANSFORM_KEY, flip);
					m.setDirty(true);
				}
			}
		});
	}
}
