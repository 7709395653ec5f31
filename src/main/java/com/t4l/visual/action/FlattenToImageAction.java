/*
 * Keeps the root VisualMembers of the selection and, through canvasOf, requires them to lie on one
 * canvas. Its runnable puts them in the canvas's order, paints them into one BufferedImage and
 * wraps that in a VisualImage set to their joint bounds. It then removes the members and inserts
 * the image where the last of them stood. An empty selection throws after the super call.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Replaces the selected members of a canvas with one image of them as they are painted, placed
 * where they were and above the others.
 */
public class FlattenToImageAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public FlattenToImageAction(DocumentEditor docEditor, DocumentNode[] selection) throws LockedException {
		this(docEditor, DocumentNodeUtils.filterRootObjects(DocumentNodeUtils.isolateInstancesOf(selection, VisualMember.class)), 0);
	}

	private FlattenToImageAction(DocumentEditor docEditor, final DocumentNode[] members, int unused) throws LockedException {
		super(docEditor, CombineShapesAction.canvasOf(members), new Runnable() {
			public void run() {
				VisualCanvas canvas = (VisualCanvas) members[0].getParent();
				// The last entry of the sorted array gives both the image's name and its insertion
				// index.
				Object[] sorted = canvas.sortChildren(members);
				Rectangle2D r = MiscAWT.getBounds(sorted);
				BufferedImage bi = MiscAWT.paint(sorted, null, false, true, true);
				VisualImage image = new VisualImage(bi);
				image.setBounds(r);
				image.setName(((VisualMember) sorted[sorted.length - 1]).getName());
				// Example: members at indices 1, 4 and 6, with 6 last, give 6 - 3 + 1 = 4, which
				// after the three removals is the slot the last member held; Math.max below keeps
				// the index from going negative.
				int index = canvas.getIndex((DocumentNode) sorted[sorted.length - 1]) - sorted.length + 1;
				for (int i = 0; i < sorted.length; i++) {
					canvas.remove((DocumentNode) sorted[i]);
				}
				canvas.insert(image, Math.max(0, index), false);
			}
		});
		if (members.length == 0) throw new IllegalArgumentException("Nothing is selected.");
	}
}
