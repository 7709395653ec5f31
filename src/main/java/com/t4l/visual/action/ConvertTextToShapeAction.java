/*
 * Finds the text boxes in the selection, using the scroll pane in place of a text box whose parent
 * is a pane, and keeps only those lying directly on a canvas; canvasOf then requires them all to
 * share that canvas. The runnable swaps each one for the shape its text box's toShape returns,
 * with the same name and child index. An empty result throws after the super call.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.util.Vector;

/**
 * Replaces each selected text box (or scroll pane of text) on the canvas with the outline of its
 * text as a shape, in the same place.
 */
public class ConvertTextToShapeAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public ConvertTextToShapeAction(DocumentEditor docEditor) throws LockedException {
		this(docEditor, texts(docEditor.getSelectionModel().getSelection()));
	}

	private ConvertTextToShapeAction(DocumentEditor docEditor, final VisualMember[] texts) throws LockedException {
		super(docEditor, CombineShapesAction.canvasOf(texts), new Runnable() {
			public void run() {
				for (int i = 0; i < texts.length; i++) {
					VisualMember m = texts[i];
					VisualCanvas canvas = (VisualCanvas) m.getParent();
					// For a pane, the text box is its first child, as texts() checked before
					// keeping it.
					VisualTextBox t = m instanceof VisualScrollPane ? (VisualTextBox) m.getChildAt(0) : (VisualTextBox) m;
					VisualShape s = t.toShape();
					s.setName(m.getName());
					// The index is taken before removal, so inserting at it keeps the stacking
					// order.
					int index = canvas.getIndex(m);
					canvas.remove(m);
					canvas.insert(s, index, false);
				}
			}
		});
		if (texts.length == 0) throw new IllegalArgumentException("No text is selected.");
	}

	private static VisualMember[] texts(DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int i = 0; i < nodes.length; i++) {
			DocumentNode n = nodes[i];
			// Lifting a boxed text to its pane, together with the contains check below, keeps a
			// pane and its box from both being listed when both are selected.
			if (n instanceof VisualTextBox && n.getParent() instanceof VisualScrollPane) n = n.getParent();
			boolean text = n instanceof VisualTextBox || (n instanceof VisualScrollPane && n.getChildAt(0) instanceof VisualTextBox);
			if (text && n.getParent() instanceof VisualCanvas && !v.contains(n)) v.add(n);
		}
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}
}
