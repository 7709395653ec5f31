/*
 * Connects a platform input method to the text box chosen on the canvas, so that composed text
 * appears inline while it is typed and committed text goes into the document. The nested handler
 * is the listener, the request provider and the selection-change listener. It tracks the current
 * text box, which stateChanged updates, and the offsets of the composed text and the latest
 * commit. When an HTML text box is selected, every event and request is passed on to that box's
 * HTML pane. The outer control's own methods paint nothing and consume no events.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.text.BasicElement;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualHTMLTextBox;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A class which handles the control of an inputMethod
 * 
 */
public class VisualInputMethodControls extends VisualComponentControls {

	VisualCanvasPanel vcp;

	DocumentEditor docEditor;

	/**
	 * Runs after a text-box action completes: it rebuilds the box's groups and then repaints it on
	 * the canvas.
	 */
	class RepaintRunnable implements Runnable {

		VisualMember m;

		public RepaintRunnable(VisualMember m) {
			this.m = m;
		}

		public void run() {
			VisualTextControls.updateGroups(m);
			vcp.getRepaintable().repaint(m);
		}
	}

	/**
	 * Composed text is stored in the text box itself between composedTextStart and
	 * composedTextEnd. Each request method converts between box offsets and the committed-only
	 * offsets the input method expects.
	 */
	class InputMethodHandler implements InputMethodRequests, InputMethodListener, ChangeListener {
		/**
		 * Mutable int holder; a null holder field means no range is currently recorded.
		 */
		class Int {
			int value = 0;

			public Int(int i) {
				value = i;
			}

			public Int() {
			}
		}

		private VisualTextBox tb = null;

		private AttributedString composedText;

		private String composedTextContent;

		private Int composedTextStart;

		private Int composedTextEnd;

		private AttributedString latestCommittedText;

		private Int latestCommittedTextStart;

		private Int latestCommittedTextEnd;

		/**
		 * @see InputMethodListener#caretPositionChanged(InputMethodEvent)
		 */
		public void caretPositionChanged(InputMethodEvent e) {
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				htmlBox.getHTMLPane().dispatchEvent(e);
				return;
			}
			// Editing mode is entered before the check, so the first input-method event on a
			// selected box can still take effect.
			enterEditingModeIfPossible();
			if (tb == null || tb.isLocked() || !tb.isEditing())
				return;
			setInputMethodCaretPosition(e);
		}

		private void enterEditingModeIfPossible() {
			if (tb == null || tb.isLocked())
				return;
			tb.setEditing(true);
		}

		/**
		 * @see InputMethodListener#inputMethodTextChanged(InputMethodEvent)
		 */
		public void inputMethodTextChanged(InputMethodEvent e) {
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				htmlBox.getHTMLPane().dispatchEvent(e);
				return;
			}
			enterEditingModeIfPossible();
			if (tb == null || tb.isLocked() || !tb.isEditing())
				return;
			replaceInputMethodText(e);
			setInputMethodCaretPosition(e);
		}

		/**
		 * Returns an ordered {start, end} range. No selection (-1, -1) becomes the whole text, and
		 * a caret-only selection (n, -1) becomes {n, n}. A reversed pair such as {7, 3} becomes
		 * {3, 7}.
		 */
		private int[] grabSelection() {
			int[] selection = tb.getSelection();

			if (selection[0] == -1 && selection[1] == -1) { // -1 == no selection
				selection[0] = 0;
				selection[1] = tb.getTextLength();
			} else if (selection[1] == -1) {
				selection[1] = selection[0];
			} else {
				selection = new int[] { Math.min(selection[0], selection[1]), Math.max(selection[0],
						selection[1]) };
			}

			return selection;
		}

		/**
		 * The box is passed in rather than read from tb, so stateChanged can clear composed text
		 * from a box that is no longer current. This does nothing when no composed text is
		 * recorded, and afterwards the caret sits where the composed text began.
		 */
		public void deleteComposedText(VisualTextBox thisTB) {
			if (composedTextStart != null) {
				final int removeOffs = composedTextStart.value;
				thisTB.delete(removeOffs, composedTextEnd.value);
				thisTB.setSelection(removeOffs, removeOffs);
				composedTextEnd = null;
				composedTextStart = null;
				composedText = null;
				composedTextContent = null;

				VisualTextControls.updateGroups(thisTB);
				vcp.getRepaintable().repaint(thisTB);
			}
		}

		/**
		 * Each event carries the committed characters followed by the complete new composed text,
		 * so the previous composed text is removed before anything is inserted.
		 */
		private void replaceInputMethodText(InputMethodEvent e) {
			int commitCount = e.getCommittedCharacterCount();
			AttributedCharacterIterator text = e.getText();

			deleteComposedText(tb);

			if (text != null) {
				text.first();
				int committedTextStartIndex = 0;
				int committedTextEndIndex = 0;
				int[] selection = grabSelection();

				if (commitCount > 0) {
					committedTextStartIndex = selection[0];

					// Only the attributes at the first character are kept, filtered by
					// BasicElement.supportsAttribute, and they are applied to the whole committed
					// and composed string.
					String textContents = MiscAWT.getString(text);

					Hashtable attrs = new Hashtable();

					Map map = text.getAttributes();
					Iterator iter = map.keySet().iterator();
					while (iter.hasNext()) {
						Object key = iter.next();
						if (BasicElement.supportsAttribute(key))
							attrs.put(key, map.get(key));
					}

					AttributedString newCommitedText = new AttributedString(textContents.substring(
							0, commitCount), attrs);
					text = new AttributedString(textContents, attrs).getIterator();
					
					// commit done string
					latestCommittedText = newCommitedText;
					try {
						Action action = new VisualTextBoxKeyAction(docEditor, tb, selection[0], selection[1],
								newCommitedText);
						action.addActionHook(new RepaintRunnable(tb));
						docEditor.getActionManager().perform(action);
					} catch (LockedException e2) {
						e2.printStackTrace();
					}

					// The caret is placed after the commit by arithmetic, and the end index is
					// then read back. For example, selection {5, 5} and commit "ab" move the caret
					// to 7, so the recorded commit range is 5..7.
					tb.setSelection(committedTextStartIndex + commitCount, committedTextStartIndex
							+ commitCount);
					selection = grabSelection();

					committedTextEndIndex = selection[0];
				}

				// The iterator was rebuilt from an AttributedString, so its indices run from 0 to
				// the full length, and everything from commitCount onward is composed text.
				int composedTextIndex = commitCount;
				if (composedTextIndex < text.getEndIndex()) {
					createComposedString(composedTextIndex, text);

					SimpleAttributeSet attrSet = new SimpleAttributeSet();
					attrSet.addAttribute(StyleConstants.ComposedTextAttribute, composedText);

					// insert the composedText
					tb.setSelection(selection[0], selection[0]);
					// The composed text is inserted directly at the caret, without an action, and
					// is then selected. For example, with the caret at 7 and composed "xyz", the
					// box selects 7..10, giving a composed range of 7..10.
					tb.insert(composedText);
					tb.setSelection(selection[0], selection[0] + text.getEndIndex() - composedTextIndex);

					VisualTextControls.updateGroups(tb);
					vcp.getRepaintable().repaint(tb);
					selection = grabSelection();
					composedTextStart = new Int(selection[1] - composedTextContent.length());
					composedTextEnd = new Int(selection[1]);
				}

				// A commit range is kept only when the caret actually moved. Otherwise
				// cancelLatestCommittedText has no range to delete.
				if (committedTextStartIndex != committedTextEndIndex) {
					latestCommittedTextStart = new Int(committedTextStartIndex);
					latestCommittedTextEnd = new Int(committedTextEndIndex);
				} else {
					latestCommittedTextStart = null;
					latestCommittedTextEnd = null;
				}
			}
		}

		/**
		 * Copies the characters from composedIndex up to the end of the iterator. The resulting
		 * composed string carries no attributes.
		 */
		private void createComposedString(int composedIndex, AttributedCharacterIterator text) {
			StringBuffer strBuf = new StringBuffer();

			for (char c = text.setIndex(composedIndex); c != CharacterIterator.DONE; c = text.next()) {
				strBuf.append(c);
			}
			composedTextContent = new String(strBuf);
			composedText = new AttributedString(composedTextContent, new Hashtable());
		}

		/**
		 * Selects from the composed start to the input method's caret inside it. For example,
		 * start 7 with insertion index 2 selects 7..9. A null caret collapses the selection to 7.
		 * This does nothing when there is no composed text.
		 */
		private void setInputMethodCaretPosition(InputMethodEvent e) {
			if (composedTextStart != null) {
				int dot1 = composedTextStart.value;
				int dot2 = dot1;

				TextHitInfo caretPos = e.getCaret();
				if (caretPos != null) {
					int index = caretPos.getInsertionIndex();

					dot2 += index;
				}

				tb.setSelection(dot1, dot2);
			}
		}

		/**
		 * @see ChangeListener#stateChanged(ChangeEvent)
		 */
		public void stateChanged(ChangeEvent c) {
			// tb changes only when the leading selection is a text box, either directly or as the
			// first child of a scroll pane. Any other selection leaves the previous box as the
			// current one.
			VisualTextBox oldTB = tb;

			Object obj = vcp.getSelectionModel().getLeadingSelection();
			if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane) obj).getChildAt(0);
			if (obj instanceof VisualTextBox)
				tb = (VisualTextBox) obj;

			if (oldTB != tb && oldTB != null) {
				// clear old composed text
				deleteComposedText(oldTB);
			}
		}

		/**
		 * 
		 * @see InputMethodRequests#getInsertPositionOffset()
		 */
		public int getInsertPositionOffset() {
			// Reports the caret in committed-only coordinates. With composed text at 7..10, a
			// caret at 5 stays 5, a caret at 8 becomes 7, and a caret at 12 becomes 12 - 3 = 9.
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				return htmlBox.getHTMLPane().getInputMethodRequests().getInsertPositionOffset();
			}

			if (tb == null)
				return 0;
			int composedStartIndex = 0;
			int composedEndIndex = 0;

			if (composedTextStart != null) {
				composedStartIndex = composedTextStart.value;
				composedEndIndex = composedTextEnd.value;
			}

			int caretIndex = grabSelection()[0];

			if (caretIndex < composedStartIndex) {
				return caretIndex;
			} else {
				if (caretIndex < composedEndIndex) {
					return composedStartIndex;
				} else {
					return caretIndex - (composedEndIndex - composedStartIndex);
				}
			}
		}

		/**
		 * 
		 * @see InputMethodRequests#getTextLocation(TextHitInfo)
		 */
		public java.awt.Rectangle getTextLocation(TextHitInfo hit) {
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				return htmlBox.getHTMLPane().getInputMethodRequests().getTextLocation(hit);
			}

			if (tb == null)
				return new java.awt.Rectangle(0, 0, 0, 0);
			// The box's text bounds go through the canvas transform and are rounded to whole
			// pixels. Both corners are then converted from content-panel to screen coordinates,
			// and the returned rectangle spans the two converted corners.
			Rectangle2D r = vcp.transformToScreen(tb.getTextLocation(hit));
			Point p1 = new Point((int) (r.getX() + 0.5), (int) (r.getY() + 0.5));
			Point p2 = new Point((int) (r.getX() + r.getWidth() + 0.5),
					(int) (r.getY() + r.getHeight() + 0.5));
			SwingUtilities.convertPointToScreen(p1, vcp.getContentPanel());
			SwingUtilities.convertPointToScreen(p2, vcp.getContentPanel());
			java.awt.Rectangle r2 = new java.awt.Rectangle(p1);
			r2.add(p2);
			return r2;
		}

		/**
		 * 
		 * @see InputMethodRequests#getLocationOffset(int, int)
		 */
		public TextHitInfo getLocationOffset(int x, int y) {
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				return htmlBox.getHTMLPane().getInputMethodRequests().getLocationOffset(x, y);
			}

			if (tb == null)
				return TextHitInfo.beforeOffset(0);
	         // Reverses getTextLocation: the screen point becomes a content-panel point, then an
	         // abstract canvas point, and the box resolves the hit from there.
	         Point p = new Point(x, y);
	         SwingUtilities.convertPointFromScreen(p, vcp.getContentPanel());
	         Point2D p2 = vcp.transformToAbstract(p);			 
			return tb.getTextHitInfo(p2);
		}

		/**
		 * 
		 * @see InputMethodRequests#getCommittedTextLength()
		 */
		public int getCommittedTextLength() {
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				return htmlBox.getHTMLPane().getInputMethodRequests().getCommittedTextLength();
			}

			if (tb == null)
				return 0;
			// The committed length is the box's full text length minus the length of the inline
			// composed text.
			int length = tb.getTextLength();
			if (composedTextContent != null)
				length -= composedTextContent.length();
			return length;
		}

		/**
		 * 
		 * @see InputMethodRequests#getCommittedText(int, int,
		 *      java.text.AttributedCharacterIterator.Attribute[])
		 */
		public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
				AttributedCharacterIterator.Attribute[] attributes) {
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				return htmlBox.getHTMLPane().getInputMethodRequests().getCommittedText(beginIndex, endIndex, attributes);
			}

			if (tb == null)
				return new AttributedString("").getIterator(attributes);
			int composedStartIndex = 0;
			int composedEndIndex = 0;

			if (composedTextStart != null) {
				composedStartIndex = composedTextStart.value;
				composedEndIndex = composedTextEnd.value;
			}

			String committed = "";

			try {
				String s = tb.getText();

				// the indices exclude the composed text, so they are shifted past it
				if (beginIndex < composedStartIndex) {
					if (endIndex <= composedStartIndex) {
						committed = s.substring(beginIndex, endIndex);
					} else {
						int firstPartLength = composedStartIndex - beginIndex;
						committed = new StringBuffer().append(s.substring(beginIndex, composedStartIndex))
								.append(s.substring(composedEndIndex, composedEndIndex + endIndex - beginIndex - firstPartLength)).toString();
					}
				} else {
					committed = s.substring(beginIndex + (composedEndIndex - composedStartIndex), endIndex + (composedEndIndex - composedStartIndex));
				}
			} catch (Exception e) {
				// An out-of-range substring lands here and is logged, and the method returns an
				// empty iterator. The requested attributes are not applied to the returned
				// iterator in any case.
				ErrorManager.println(e);
			}

			return new AttributedString(committed).getIterator();
		}

		/**
		 * 
		 * @see InputMethodRequests#cancelLatestCommittedText(AttributedCharacterIterator.Attribute[])
		 */
		public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				return htmlBox.getHTMLPane().getInputMethodRequests().cancelLatestCommittedText(attributes);
			}

			if (tb == null)
				return new AttributedString("").getIterator();
			// The composed text always follows the latest commit, so removing it first leaves the
			// recorded commit offsets valid.
			deleteComposedText(tb);

			// With no recorded commit this returns null, after any composed text has already been
			// removed.
			if (latestCommittedText == null)
				return null;

			// TODO: make this check the attributes
			AttributedCharacterIterator result = latestCommittedText.getIterator();
			if (latestCommittedTextStart != null) {
				final int removeOffs = latestCommittedTextStart.value;
				tb.delete(removeOffs, latestCommittedTextEnd.value);
				tb.setSelection(removeOffs, removeOffs);
				VisualTextControls.updateGroups(tb);
				vcp.getRepaintable().repaint(tb);
			}
			latestCommittedText = null;
			latestCommittedTextStart = null;
			latestCommittedTextEnd = null;
			return result;
		}

		/**
		 * 
		 * @see InputMethodRequests#getSelectedText(AttributedCharacterIterator.Attribute[])
		 */
		public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
			VisualHTMLTextBox htmlBox = getHTMLTextBox();
			if(htmlBox != null) {
				return htmlBox.getHTMLPane().getInputMethodRequests().getSelectedText(attributes);
			}

			if (tb == null)
				return new AttributedString("").getIterator(attributes);
			// Because of grabSelection, an empty selection returns the whole text.
			int i[] = grabSelection();

			AttributedString s = tb.getAttributedString();

			return s.getIterator(attributes, i[0], i[1]);
		}
	}

	/**
	 * A single handler instance holds the composed and committed state for whichever text box is
	 * current.
	 */
	InputMethodHandler inputMethodHandler = new InputMethodHandler();

	/**
	 * Constructor
	 */
	public VisualInputMethodControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.vcp = vcp;
		this.docEditor = docEditor;
	}

	/**
	 * Returns whether the control's bounds contain the abstract point. Because
	 * this object has no bounds, the only correct return value is false.
	 * 
	 * @param p
	 *           the point tested
	 */
	public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	/**
	 * This method is called when all controls have been informed of an event. By
	 * the time this method is called, the event's dispatcher should know not to
	 * process the event any further.
	 */
	public void eventWasConsumed(AWTEvent e) {
	}

	/**
	 * Paints nothing; this control has no visual representation.
	 * 
	 * @param g
	 *           the graphics context
	 * @param c
	 *           the component
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		return false;
	}

	/**
	 * Processes the given event.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		// Always returns false; all input-method work happens through the handler's callbacks, not
		// through canvas events.
		return false;
	}

	/**
	 * The leading selection takes priority. Otherwise the first HTML text box in selection order
	 * is returned, or null if there is none.
	 */
	protected VisualHTMLTextBox getHTMLTextBox() {
		Object lead = vcp.getSelectionModel().getLeadingSelection();
		if(lead instanceof VisualHTMLTextBox) {
			return (VisualHTMLTextBox)lead;
		}
		
		Object obj[] = vcp.getSelectionModel().getSelection();
		for(int i = 0; i < obj.length; i++) {
			if(obj[i] instanceof VisualHTMLTextBox) {
				return (VisualHTMLTextBox)obj[i];
			}
		}
		return null;
	}
}
