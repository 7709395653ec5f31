/*
 * Hands ChangeObjectsAction the text boxes and a Runnable that gives every one of them the same
 * vertical alignment; the Runnable loops over the array and sets nothing else.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

/** Sets where the text of text boxes sits vertically (a SwingConstants value). */
public class TextVerticalAlignmentAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public TextVerticalAlignmentAction(DocumentEditor docEditor, final VisualTextBox[] texts, final int alignment)
			throws LockedException {
		super(docEditor, texts, new Runnable() {
			public void run() {
				for (int i = 0; i < texts.length; i++) {
					texts[i].setVerticalAlignment(alignment);
				}
			}
		});
	}
}
