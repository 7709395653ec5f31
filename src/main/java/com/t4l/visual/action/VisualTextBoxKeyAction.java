package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import java.awt.event.KeyEvent;
import java.text.AttributedString;

import javax.swing.text.AttributeSet;

/**
 * Edits the text of a text box as typing does: text or a paragraph replaces the selection (or
 * goes in at the caret), Backspace and Delete remove the selection or the character before or
 * after the caret. The caret ends after the change. Edits of one box that follow each other merge
 * into one undo step.
 */
public class VisualTextBoxKeyAction extends ChangeObjectsAction {

	private static final long serialVersionUID = 1L;

	final VisualTextBox box;

	/** Types the text with the attributes at the caret, replacing the selection. */
	public VisualTextBoxKeyAction(DocumentEditor docEditor, VisualTextBox t, String text, AttributeSet attributes)
			throws LockedException {
		this(docEditor, t, t.getSelection(), new Paragraph(text), attributes);
	}

	/** Applies a key: a character to type, Backspace or Delete. */
	public VisualTextBoxKeyAction(DocumentEditor docEditor, VisualTextBox t, KeyEvent e, AttributeSet attributes)
			throws LockedException, InvalidKeyActionException {
		this(docEditor, t, rangeFor(t, e), textFor(e), attributes);
	}

	/** Replaces the range with committed input. */
	public VisualTextBoxKeyAction(DocumentEditor docEditor, VisualTextBox t, int start, int end, AttributedString text)
			throws LockedException {
		this(docEditor, t, new int[] { start, end }, new Paragraph(text), null);
	}

	/** Replaces the range with a paragraph, as pasting does. */
	public VisualTextBoxKeyAction(DocumentEditor docEditor, VisualTextBox t, int start, int end, Paragraph p)
			throws LockedException {
		this(docEditor, t, new int[] { start, end }, p, null);
	}

	private VisualTextBoxKeyAction(DocumentEditor docEditor, final VisualTextBox t, final int[] range, final Paragraph text,
			final AttributeSet attributes) throws LockedException {
		super(docEditor, new DocumentNode[] { t }, new Runnable() {
			public void run() {
				Paragraph p = new Paragraph(t.getTextBox().getParagraph());
				int start = Math.max(0, Math.min(range[0], range[1]));
				int end = Math.min(p.getLength(), Math.max(range[0], range[1]));
				if (end > start) p.delete(start, end);
				int caret = start;
				if (text != null && text.getLength() > 0) {
					p.insert(text, start);
					caret = start + text.getLength();
					if (attributes != null) p.setAttributes(start, caret, attributes);
				}
				t.getTextBox().setParagraph(p);
				t.setSelection(caret, caret);
				t.setDirty(true);
			}
		});
		this.box = t;
	}

	/** The range a key changes: the selection, or the character it removes next to the caret. */
	private static int[] rangeFor(VisualTextBox t, KeyEvent e) throws InvalidKeyActionException {
		int[] s = t.getSelection();
		int start = Math.min(s[0], s[1]), end = Math.max(s[0], s[1]);
		if (start != end) return new int[] { start, end };
		int length = t.getTextBox().getParagraph().getLength();
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			if (start == 0) throw new InvalidKeyActionException("Nothing is before the caret.");
			return new int[] { start - 1, start };
		}
		if (e.getKeyCode() == KeyEvent.VK_DELETE) {
			if (start >= length) throw new InvalidKeyActionException("Nothing is after the caret.");
			return new int[] { start, start + 1 };
		}
		return new int[] { start, end };
	}

	/** What a key types: nothing for Backspace and Delete, a line break for Enter. */
	private static Paragraph textFor(KeyEvent e) throws InvalidKeyActionException {
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_DELETE) return null;
		if (code == KeyEvent.VK_ENTER) return new Paragraph("\n");
		char c = e.getKeyChar();
		if (c == KeyEvent.CHAR_UNDEFINED || (Character.isISOControl(c) && c != '\t')) {
			throw new InvalidKeyActionException("The key " + KeyEvent.getKeyText(code) + " does not type.");
		}
		return new Paragraph(String.valueOf(c));
	}

	protected boolean concatenateAfter(Action earlierAction) {
		if (!(earlierAction instanceof VisualTextBoxKeyAction)) return false;
		VisualTextBoxKeyAction earlier = (VisualTextBoxKeyAction) earlierAction;
		if (earlier.box != box) return false;
		before = earlier.before;
		return true;
	}
}
