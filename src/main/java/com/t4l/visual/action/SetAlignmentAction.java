/*
 * Applies one alignment to every given text and records the texts as the changed nodes.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;

/** Sets the paragraph alignment (a StyleConstants alignment) of texts. */
public class SetAlignmentAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public SetAlignmentAction(DocumentEditor docEditor, final HasText[] texts, final int alignment) throws LockedException {
		super(docEditor, nodes(texts), new Runnable() {
			public void run() {
				for (int i = 0; i < texts.length; i++) {
					texts[i].setAlignment(alignment);
				}
			}
		});
	}

	/**
	 * Casts each element to DocumentNode and keeps the order; an element that is not one throws
	 * ClassCastException. SetAudio reuses it.
	 */
	static DocumentNode[] nodes(Object[] obj) {
		DocumentNode[] n = new DocumentNode[obj.length];
		for (int i = 0; i < obj.length; i++) {
			n[i] = (DocumentNode) obj[i];
		}
		return n;
	}
}
