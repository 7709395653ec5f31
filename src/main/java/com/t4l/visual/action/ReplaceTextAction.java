package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.text.HasAttributedString;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import java.text.AttributedString;

/**
 * Replaces the whole text of a text box (a spelling correction, a committed input), then puts the
 * caret or selection at the given range; -1 leaves the box's selection alone.
 */
public class ReplaceTextAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	public ReplaceTextAction(DocumentEditor docEditor, final VisualTextBox text, final Paragraph p, final int selectionStart,
			final int selectionEnd, Object eventKey) throws LockedException {
		super(docEditor, new DocumentNode[] { text }, new Runnable() {
			public void run() {
				text.getTextBox().setParagraph(p);
				if (selectionStart != -1) text.setSelection(selectionStart, selectionEnd);
				text.setDirty(true);
			}
		});
	}

	public ReplaceTextAction(DocumentEditor docEditor, final HasAttributedString text, final AttributedString s,
			final int selectionStart, final int selectionEnd, Object eventKey) throws LockedException {
		super(docEditor, new DocumentNode[] { (DocumentNode) text }, new Runnable() {
			public void run() {
				VisualTextBox t = (VisualTextBox) text;
				t.setAttributedString(s);
				if (selectionStart != -1) t.setSelection(selectionStart, selectionEnd);
			}
		});
	}
}
