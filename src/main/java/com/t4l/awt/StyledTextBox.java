package com.t4l.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;

import com.t4l.html.Hyperlink;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;

/**
 * Editable styled text in a box: a Paragraph holds the text and its attributes, and this box
 * lays it out, draws it, and edits it at the selection (typing, keys and the mouse). While
 * spell checking is on, misspelled words are marked for the red wavy line.
 */
public class StyledTextBox extends AlignedTextBox implements Cloneable {
	private static final long serialVersionUID = 1L;

	/** Link colors under the mouse: while it hovers, and while it is pressed. */
	static final Color LINK_HOVER_COLOR = new Color(255, 102, 0), LINK_PRESSED_COLOR = Color.red;

	Paragraph paragraph = new Paragraph();
	boolean editing;
	boolean deleteTextWhenEditingBegins;
	boolean spellCheckEnabled = true;
	boolean runSpellcheck = true;
	/** The character under the mouse when it is on a link, else -1; and the color to show it in. */
	/** The attributes of text that was emptied when editing began, for what is typed next. */
	transient AttributeSet typingAttributes;
	int mouseIndex = -1;
	Color mouseLinkColor;

	public StyledTextBox() {
	}

	public StyledTextBox(StyledTextBox other) {
		super(other);
		paragraph = (Paragraph) other.paragraph.clone();
		bounds.setRect(other.bounds);
		textInsets = (java.awt.Insets) other.textInsets.clone();
		updateInsetBounds();
		editing = other.editing;
		deleteTextWhenEditingBegins = other.deleteTextWhenEditingBegins;
		spellCheckEnabled = other.spellCheckEnabled;
	}

	public Object clone() {
		return new StyledTextBox(this);
	}

	public boolean equals(Object obj) {
		if (!super.equals(obj)) return false;
		return obj instanceof StyledTextBox && ((StyledTextBox) obj).paragraph.equals(paragraph);
	}

	public int hashCode() {
		return getText().hashCode();
	}

	// Text ===========================================================================

	public AttributedString getAttributedString() {
		return paragraph.createAttributedString(-1, -1, mouseIndex, mouseLinkColor);
	}

	protected AttributedString getAttributedString(int includeSelection) {
		if (includeSelection < 2 || !editing) return getAttributedString();
		return paragraph.createAttributedString(getSelectionStart(), getSelectionEnd(), mouseIndex, mouseLinkColor);
	}

	public void setAttributedString(AttributedString s) {
		paragraph = new Paragraph(s);
		changed();
	}

	/** The text's paragraph; the layout is dropped, as the caller may change it. */
	public Paragraph getParagraph() {
		clearCache();
		return paragraph;
	}

	public void setParagraph(Paragraph p) {
		paragraph = p;
		changed();
	}

	public String getText() {
		return paragraph.getText();
	}

	public void setText(String s) {
		paragraph.setText(s);
		setSelection(-1, -1);
		changed();
	}

	public int getTextLength() {
		return paragraph.getLength();
	}

	/** The text as a document; an empty text keeps its attributes on the document's closing newline. */
	public DefaultStyledDocument createDocument(boolean removeFloats) {
		DefaultStyledDocument doc = paragraph.createDocument(removeFloats);
		if (getTextLength() == 0) doc.setCharacterAttributes(0, 1, paragraph.getAttributes(0), true);
		return doc;
	}

	/** Takes the text, attributes and alignment of the document in place of the box's own. */
	public void setDocument(Document doc) {
		paragraph = new Paragraph(doc);
		super.setAlignment(paragraph.getAlignment());
		changed();
	}

	public boolean setAlignment(int alignment) {
		paragraph.setAlignment(alignment);
		return super.setAlignment(alignment);
	}

	/** After any change of text or attributes: the layout goes, and misspellings are looked for. */
	void changed() {
		clearCache();
		if (runSpellcheck) checkSpelling(false);
	}

	/** The place edits go: the start of the selection, or the end of the text without one. */
	int insertionIndex() {
		int s = getSelectionStart();
		return s < 0 ? getTextLength() : Math.min(s, getTextLength());
	}

	/** Removes the selected text, if any. */
	void deleteSelection() {
		int s1 = getSelectionStart(), s2 = getSelectionEnd();
		if (s1 >= 0 && s2 > s1) {
			paragraph.delete(s1, Math.min(s2, getTextLength()));
			setSelection(s1, s1);
		}
	}

	/** Puts the text in place of the selection and the caret after it. */
	public void insert(String s) {
		deleteSelection();
		int i = insertionIndex();
		paragraph.insert(i, s);
		typed(i, s.length());
	}

	public void insert(char c) {
		deleteSelection();
		int i = insertionIndex();
		paragraph.insert(i, c);
		typed(i, 1);
	}

	/** After n characters went in at i: they take the emptied text's attributes, if any. */
	void typed(int i, int n) {
		if (typingAttributes != null && getTextLength() == n) paragraph.setAttributes(i, i + n, typingAttributes);
		typingAttributes = null;
		setSelection(i + n, i + n);
		changed();
	}

	public void insert(Paragraph p) {
		deleteSelection();
		int i = insertionIndex();
		paragraph.insert(p, i);
		setSelection(i + p.getLength(), i + p.getLength());
		changed();
	}

	public void insert(AttributedString s) {
		insert(new Paragraph(s));
	}

	/**
	 * Removes the selected text, or with only a caret the character before it. Returns true when
	 * the text changed.
	 */
	public boolean delete() {
		int s1 = getSelectionStart(), s2 = getSelectionEnd();
		if (s1 < 0) return false;
		if (s2 == s1) {
			if (s1 == 0) return false;
			s1--;
		}
		delete(s1, s2);
		setSelection(s1, s1);
		return true;
	}

	/** Adds the text at the end, leaving the selection. */
	public void append(String s) {
		paragraph.insert(getTextLength(), s);
		changed();
	}

	/** Adds the text and attributes of the other box at the end. */
	public void appendContents(StyledTextBox other) {
		paragraph.append(other.paragraph);
		changed();
	}

	public void delete(int start, int end) {
		paragraph.delete(start, end);
		int n = getTextLength();
		if (selection1 > n || selection2 > n) setSelection(Math.min(selection1, n), Math.min(selection2, n));
		changed();
	}

	// Attributes =====================================================================

	public void setAttributes(int start, int end, Paint background, Paint foreground, String fontFamily, float fontSize, Boolean bold,
			Boolean italic, Boolean subscript, Boolean superscript, Boolean strikeThrough, Object underline, Object transform, Object hyperlink,
			Object misspelling) {
		paragraph.setAttributes(start, end, background, foreground, fontFamily, fontSize, bold, italic, subscript, superscript, strikeThrough,
				(Boolean) underline, (AffineTransform) transform, (Hyperlink) hyperlink, misspelling);
		changed();
	}

	public void setAttributes(int start, int end, AttributeSet attributes) {
		paragraph.setAttributes(start, end, attributes);
		changed();
	}

	public AttributeSet getAttributes(int index) {
		return paragraph.getAttributes(index);
	}

	/**
	 * The attributes where typing goes: at the start of the selection, or of the text, and before a
	 * caret that is past a paragraph's start.
	 */
	public AttributeSet getAttributes() {
		int s = getSelectionStart();
		if (s > 0 && s <= getTextLength() && s == getSelectionEnd() && getText().charAt(s - 1) != '\n') s--;
		return paragraph.getAttributes(s < 0 ? 0 : Math.max(0, Math.min(s, getTextLength() - 1)));
	}

	public boolean isAttributeDefined(int start, int end, Object attribute, boolean consistently) {
		return paragraph.isAttributeDefined(start, end, attribute, consistently);
	}

	public void shouldCollapseRuns(boolean b) {
		paragraph.shouldCollapseRuns(b);
		if (b) paragraph.collapseDataStructure();
	}

	public boolean hasFancyFills() {
		return paragraph.hasFancyFills();
	}

	public boolean isWebSafe() {
		return paragraph.isWebSafe();
	}

	public void makeWebSafe() {
		paragraph.makeWebSafe();
		clearCache();
	}

	public void prepForSVG(Rectangle2D frame) {
		paragraph.prepForSVG(frame);
		clearCache();
	}

	public void restoreFromSVG() {
		paragraph.restoreFromSVG();
		clearCache();
	}

	public void cache() {
		paragraph.cache();
	}

	public void uncache() {
		paragraph.uncache();
	}

	// Links ==========================================================================

	public Hyperlink[] getLinks() {
		return paragraph.getLinks();
	}

	public void replaceLinks(Hashtable replacements) {
		paragraph.replaceLinks(replacements);
		clearCache();
	}

	/** The character at the point, or -1 when the point is off the text. */
	int getCharacterAt(Point2D p) {
		if (p == null || getTextLength() == 0 || !insetBounds.contains(p)) return -1;
		TextHitInfo hit = getTextHitInfo(p);
		int i = hit.getCharIndex();
		return i >= 0 && i < getTextLength() ? i : -1;
	}

	/** The link at the point, or null. */
	public Hyperlink getLink(Point2D p) {
		int i = getCharacterAt(p);
		if (i < 0) return null;
		Object link = paragraph.getAttributes(i).getAttribute(BasicElement.Hyperlink);
		return link instanceof Hyperlink ? (Hyperlink) link : null;
	}

	/**
	 * Follows the mouse (at p, null when it left; id is the MouseEvent id): with colorLinks the link
	 * under it shows in the hover or pressed color. Returns true when that changes what is drawn.
	 */
	public boolean setMouse(Point2D p, int id, boolean colorLinks) {
		int index = -1;
		Color color = null;
		if (colorLinks && getLink(p) != null) {
			index = getCharacterAt(p);
			color = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? LINK_PRESSED_COLOR : LINK_HOVER_COLOR;
		}
		if (index == mouseIndex && (color == null ? mouseLinkColor == null : color.equals(mouseLinkColor))) return false;
		mouseIndex = index;
		mouseLinkColor = color;
		clearCache();
		return true;
	}

	// Editing ========================================================================

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Starts or ends editing; returns true when that changes anything. Starting empties a box whose
	 * text is to be replaced (keeping its attributes); ending drops the selection.
	 */
	public boolean setEditing(boolean b) {
		if (b == editing) return false;
		editing = b;
		if (b && deleteTextWhenEditingBegins) {
			typingAttributes = getAttributes(0);
			paragraph.delete(0, getTextLength());
			deleteTextWhenEditingBegins = false;
			setSelection(0, 0);
		} else if (!b) {
			setSelection(-1, -1);
		}
		changed();
		return true;
	}

	public boolean isDeleteTextWhenEditingBegins() {
		return deleteTextWhenEditingBegins;
	}

	public void setDeleteTextWhenEditingBegins(boolean b) {
		deleteTextWhenEditingBegins = b;
	}

	/** The hit in the text nearest to the point, by its index in the whole text. */
	public TextHitInfo getTextHitInfo(Point2D p) {
		LayoutHitInfo info = getLayoutHit(p);
		TextHitInfo hit = info.getHit();
		int offset = info.getIndex() - hit.getInsertionIndex();
		return hit.isLeadingEdge() ? TextHitInfo.leading(hit.getCharIndex() + offset) : TextHitInfo.trailing(hit.getCharIndex() + offset);
	}

	/** The bounds of the caret at the hit. */
	public Rectangle2D getTextLocation(TextHitInfo hit) {
		Shape s = getCaretShape(Math.max(0, Math.min(getTextLength(), hit.getInsertionIndex())));
		return s == null ? new Rectangle2D.Double(insetBounds.getX(), insetBounds.getY(), 0, 0) : s.getBounds2D();
	}

	/**
	 * Selects with the mouse at p: a press puts the caret there (two clicks select the word,
	 * three all of it), a drag extends the selection. Returns true when it took the event.
	 */
	public boolean handleMouseEvent(MouseEvent e, Point2D p) {
		if (p == null) return false;
		int id = e.getID();
		if (id == MouseEvent.MOUSE_PRESSED) {
			if (!bounds.contains(p)) return false;
			int i = Math.min(getTextHitInfo(p).getInsertionIndex(), getTextLength());
			if (e.getClickCount() >= 3) {
				setSelection(0, getTextLength());
			} else if (e.getClickCount() == 2) {
				int[] word = wordAt(i);
				setSelection(word[0], word[1]);
			} else if (e.isShiftDown() && selection1 >= 0) {
				setSelection(selection1, i);
			} else {
				setSelection(i, i);
			}
			return true;
		}
		if (id == MouseEvent.MOUSE_DRAGGED && editing && selection1 >= 0) {
			setSelection(selection1, Math.min(getTextHitInfo(p).getInsertionIndex(), getTextLength()));
			return true;
		}
		return false;
	}

	/** The start and end of the word around index. */
	int[] wordAt(int index) {
		String s = getText();
		int a = Math.min(index, s.length()), b = a;
		while (a > 0 && Character.isLetterOrDigit(s.charAt(a - 1))) {
			a--;
		}
		while (b < s.length() && Character.isLetterOrDigit(s.charAt(b))) {
			b++;
		}
		return new int[] { a, b };
	}

	/**
	 * Arrows, home and end move the caret (with shift, the end of the selection); backspace and
	 * delete remove the selection or the character before or after the caret. Returns true when
	 * the key did something.
	 */
	public boolean processSpecialKey(int keyCode, boolean isShiftDown) {
		int n = getTextLength();
		int caret = selection2 >= 0 ? selection2 : selection1;
		if (caret < 0) caret = n;
		int s1 = getSelectionStart(), s2 = getSelectionEnd();
		int target;
		switch (keyCode) {
		case KeyEvent.VK_BACK_SPACE:
		case KeyEvent.VK_DELETE:
			if (s1 >= 0 && s2 > s1) {
				delete(s1, s2);
				setSelection(s1, s1);
				return true;
			}
			int at = keyCode == KeyEvent.VK_DELETE ? caret : caret - 1;
			if (at < 0 || at >= n) return false;
			delete(at, at + 1);
			setSelection(at, at);
			return true;
		case KeyEvent.VK_LEFT:
			target = !isShiftDown && s2 > s1 && s1 >= 0 ? s1 : Math.max(0, caret - 1);
			break;
		case KeyEvent.VK_RIGHT:
			target = !isShiftDown && s2 > s1 && s1 >= 0 ? s2 : Math.min(n, caret + 1);
			break;
		case KeyEvent.VK_HOME:
		case KeyEvent.VK_END:
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
			target = lineMove(keyCode, caret);
			break;
		default:
			return false;
		}
		if (isShiftDown) setSelection(selection1 < 0 ? caret : selection1, target);
		else setSelection(target, target);
		return true;
	}

	/** Where home, end, up and down take the caret. */
	int lineMove(int keyCode, int caret) {
		TextLine[] lines = getLayouts(0);
		int line = lines.length - 1;
		for (int i = 0; i < lines.length; i++) {
			if (caret <= lines[i].getEnd()) {
				line = i;
				break;
			}
		}
		if (keyCode == KeyEvent.VK_HOME) return lines[line].getStart();
		if (keyCode == KeyEvent.VK_END) return lines[line].getEnd();
		int next = keyCode == KeyEvent.VK_UP ? line - 1 : line + 1;
		if (next < 0) return 0;
		if (next >= lines.length) return getTextLength();
		Shape c = getCaretShape(caret);
		float x = c == null ? 0 : (float) c.getBounds2D().getCenterX();
		float[][] positions = getLayoutPositions(lines, insetBounds, hAlignment, vAlignment, vJustification, null);
		TextHitInfo hit = lines[next].hitTest(x - positions[next][0], 0);
		return Math.min(lines[next].getStart() + hit.getInsertionIndex(), lines[next].getEnd());
	}

	// Spelling =======================================================================

	public boolean isSpellCheckEnabled() {
		return spellCheckEnabled;
	}

	public void setSpellCheckEnabled(boolean b) {
		if (spellCheckEnabled == b) return;
		spellCheckEnabled = b;
		if (b) checkSpelling(true);
		else clearMisspellings();
	}

	/** Whether edits look for misspellings at once; off while a batch of edits is made. */
	public void shouldRunSpellcheck(boolean b) {
		runSpellcheck = b;
	}

	void clearMisspellings() {
		if (getTextLength() > 0) paragraph.addAttribute(BasicElement.Misspelling, BasicElement.NO_MISSPELLINGS, 0, getTextLength());
		clearCache();
	}

	/**
	 * Marks the words the spell checker does not know. Unless all is set, the word the caret is at
	 * (while editing) is left alone, as it is still being typed.
	 */
	public void checkSpelling(boolean all) {
		if (!spellCheckEnabled || !SpellCheck.isActive()) return;
		clearMisspellings();
		String s = getText();
		int caret = editing ? getSelectionEnd() : -1;
		int i = 0;
		while (i < s.length()) {
			while (i < s.length() && !Character.isLetter(s.charAt(i))) {
				i++;
			}
			int start = i;
			while (i < s.length() && (Character.isLetter(s.charAt(i)) || (s.charAt(i) == '\'' && i + 1 < s.length() && Character.isLetter(s.charAt(i + 1))))) {
				i++;
			}
			if (i == start) continue;
			if (!all && caret >= start && caret <= i) continue;
			if (!SpellCheck.getSpellChecker().isCorrect(s.substring(start, i))) {
				paragraph.addAttribute(BasicElement.Misspelling, Boolean.TRUE, start, i);
			}
		}
	}

	// Drawing ========================================================================

	public synchronized Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeSelection) {
		return super.draw(g, drawCursor && editing, includeSelection);
	}
}
