package com.t4l.text;

import com.t4l.html.Hyperlink;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.SystemColor;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;

/**
 * The root element of a Paragraph. Its own attributes apply to the whole paragraph (e.g. the
 * alignment); its children are BasicElements, runs of text that share attributes. The runs lie
 * one after another from offset 0.
 */
public class ParagraphElement extends ParentElement {
	public final static long serialVersionUID = 3101622185341412254L;

	/** The paragraph-wide attributes. */
	protected SimpleAttributeSet attributes = new SimpleAttributeSet();

	/** Whether neighbouring runs with equal attributes are merged. */
	protected boolean collapseRuns = true;

	/** The font of each run, kept between cache() and uncache(). */
	transient Font[] cachedFonts;

	public ParagraphElement() {
		super("paragraph");
	}

	/**
	 * A copy of the element: its attributes and copies of its runs.
	 */
	public ParagraphElement(ParagraphElement e) {
		this(e, 0, Integer.MAX_VALUE);
	}

	/**
	 * A copy of the part of the element from s to e: the runs are cut to that range and moved to
	 * start at 0.
	 */
	public ParagraphElement(ParagraphElement p, int s, int e) {
		this();
		attributes.addAttributes(p.attributes);
		collapseRuns = p.collapseRuns;
		for (int i = 0; i < p.getElementCount(); i++) {
			BasicElement run = p.getRun(i);
			int start = Math.max(s, run.getStartOffset());
			int end = Math.min(e, run.getEndOffset());
			if (end > start || (s == e && run.getStartOffset() <= s && s <= run.getEndOffset() && getElementCount() == 0)) {
				BasicElement copy = (BasicElement) run.clone();
				copy.setStartOffset(start - s);
				copy.setEndOffset(end - s);
				add(copy);
			}
		}
	}

	BasicElement getRun(int i) {
		return (BasicElement) children.get(i);
	}

	public AttributeSet getAttributes() {
		return attributes;
	}

	/**
	 * Appends a run.
	 */
	public void add(BasicElement run) {
		insert(run, getElementCount());
		run.setParent(this);
		cachedFonts = null;
	}

	/** Adds a paragraph-wide attribute. */
	public void addAttribute(Object name, Object value) {
		attributes.addAttribute(name, value);
	}

	/** Adds paragraph-wide attributes. */
	public void addAttributes(AttributeSet a) {
		attributes.addAttributes(a);
	}

	/** Returns a paragraph-wide attribute. */
	public Object getAttribute(Object name) {
		return attributes.getAttribute(name);
	}

	public void shouldCollapseRuns(boolean b) {
		collapseRuns = b;
	}

	/**
	 * The end of the text the runs cover.
	 */
	private int getTextEnd() {
		if (getElementCount() == 0) {
			return 0;
		}
		return getRun(getElementCount() - 1).getEndOffset();
	}

	/**
	 * Makes a run boundary at the offset, splitting the run that spans it.
	 */
	private void split(int offset) {
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			if (run.getStartOffset() < offset && offset < run.getEndOffset()) {
				BasicElement second = (BasicElement) run.clone();
				second.setStartOffset(offset);
				run.setEndOffset(offset);
				insert(second, i + 1);
				second.setParent(this);
				return;
			}
		}
	}

	/**
	 * Makes sure runs cover the text from 0 to end, adding a run with the default attributes
	 * after the last one.
	 */
	private void cover(int end) {
		int textEnd = getTextEnd();
		if (end > textEnd) {
			BasicElement run = new BasicElement();
			run.setStartOffset(textEnd);
			run.setEndOffset(end);
			add(run);
		}
	}

	/**
	 * Returns the runs from start to end, with boundaries made at both ends.
	 */
	private Vector getRuns(int start, int end) {
		cover(end);
		split(start);
		split(end);
		Vector v = new Vector();
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			if (run.getStartOffset() >= start && run.getEndOffset() <= end && run.getEndOffset() > run.getStartOffset()) {
				v.add(run);
			}
		}
		cachedFonts = null;
		return v;
	}

	/**
	 * Adds the attribute to the text from start to end.
	 * @return true if any run changed
	 */
	public boolean addAttribute(Object name, Object value, int start, int end) {
		boolean changed = false;
		Vector runs = getRuns(start, end);
		for (int i = 0; i < runs.size(); i++) {
			BasicElement run = (BasicElement) runs.get(i);
			Object old = run.getAttribute(name);
			if (old == null ? value != null : !old.equals(value)) {
				run.addAttribute(name, value);
				changed = true;
			}
		}
		collapseDataStructure();
		return changed;
	}

	/**
	 * Adds the attributes of the map (Swing or TextAttribute keys) to the text from start to end.
	 */
	public void setAttributes(Map map, int start, int end) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			set.addAttribute(key, map.get(key));
		}
		Vector runs = getRuns(start, end);
		for (int i = 0; i < runs.size(); i++) {
			((BasicElement) runs.get(i)).addAttributes(set);
		}
		collapseDataStructure();
	}

	/**
	 * Adds the attributes to the text from start to end.
	 */
	public void setAttributes(AttributeSet attrs, int start, int end) {
		Vector runs = getRuns(start, end);
		for (int i = 0; i < runs.size(); i++) {
			((BasicElement) runs.get(i)).addAttributes(attrs);
		}
		collapseDataStructure();
	}

	/**
	 * Sets the given attributes on the text from start to end; null values, and a size of 0 or
	 * less, leave that attribute as it is.
	 */
	public void setAttributes(int start, int end, Paint colorBackground, Paint colorForeground, String fontFamily, float fontSize, Boolean bold, Boolean italic,
			Boolean subscript, Boolean superscript, Boolean strikeThrough, Boolean underline, AffineTransform transform, Hyperlink hyperlink, Object misspelling) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		if (colorBackground != null) set.addAttribute(BasicElement.Background, colorBackground);
		if (colorForeground != null) set.addAttribute(BasicElement.Foreground, colorForeground);
		if (fontFamily != null) set.addAttribute(BasicElement.FontFamily, fontFamily);
		if (fontSize > 0) set.addAttribute(BasicElement.FontSize, new Float(fontSize));
		if (bold != null) set.addAttribute(BasicElement.Bold, bold);
		if (italic != null) set.addAttribute(BasicElement.Italic, italic);
		if (subscript != null) set.addAttribute(BasicElement.Subscript, subscript);
		if (superscript != null) set.addAttribute(BasicElement.Superscript, superscript);
		if (strikeThrough != null) set.addAttribute(BasicElement.StrikeThrough, strikeThrough);
		if (underline != null) set.addAttribute(BasicElement.Underline, underline);
		if (transform != null) set.addAttribute(BasicElement.Transform, transform);
		if (hyperlink != null) set.addAttribute(BasicElement.Hyperlink, hyperlink);
		if (misspelling != null) set.addAttribute(BasicElement.Misspelling, misspelling);
		Vector runs = getRuns(start, end);
		for (int i = 0; i < runs.size(); i++) {
			((BasicElement) runs.get(i)).addAttributes(set);
		}
		collapseDataStructure();
	}

	public void removeAttribute(int start, int end, AttributedCharacterIterator.Attribute attribute) {
		Vector runs = getRuns(start, end);
		for (int i = 0; i < runs.size(); i++) {
			((BasicElement) runs.get(i)).removeAttribute(attribute);
		}
		collapseDataStructure();
	}

	/**
	 * Makes room for length characters inserted at index. They take the attributes of the run
	 * they are typed into: the run holding index, or the run ending at index.
	 */
	public void expand(int index, int length) {
		if (getElementCount() == 0) {
			cover(index + length);
			return;
		}
		boolean grown = false;
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			int s = run.getStartOffset();
			int e = run.getEndOffset();
			if (!grown && ((s < index && index <= e) || (s == index && (i == 0 || index == 0)))) {
				run.setEndOffset(e + length);
				grown = true;
			} else if (s >= index) {
				run.setStartOffset(s + length);
				run.setEndOffset(e + length);
			}
		}
		if (!grown) {
			// Typed after the last run: that run grows over the gap and the new text.
			BasicElement last = getRun(getElementCount() - 1);
			last.setEndOffset(Math.max(last.getEndOffset(), index + length));
		}
		cachedFonts = null;
	}

	/**
	 * Removes the text from start to end from the runs; emptied runs are dropped, except that one
	 * run always remains.
	 */
	public void delete(int start, int end) {
		int length = end - start;
		if (length <= 0) {
			return;
		}
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			int s = run.getStartOffset();
			int e = run.getEndOffset();
			int newStart = s <= start ? s : Math.max(start, s - length);
			int newEnd = e <= start ? e : Math.max(start, e - length);
			run.setStartOffset(newStart);
			run.setEndOffset(newEnd);
		}
		for (int i = getElementCount() - 1; i >= 0 && getElementCount() > 1; i--) {
			BasicElement run = getRun(i);
			if (run.getEndOffset() <= run.getStartOffset()) {
				remove(i);
			}
		}
		cachedFonts = null;
	}

	/**
	 * Inserts the runs of another element, which cover length characters, at index.
	 */
	public void insert(ParagraphElement p, int index, int length) {
		if (p.getElementCount() == 0) {
			expand(index, length);
			return;
		}
		cover(index);
		split(index);
		int position = getElementCount();
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			if (run.getStartOffset() >= index) {
				if (position == getElementCount()) {
					position = i;
				}
				run.setStartOffset(run.getStartOffset() + length);
				run.setEndOffset(run.getEndOffset() + length);
			}
		}
		for (int i = 0; i < p.getElementCount(); i++) {
			BasicElement copy = (BasicElement) p.getRun(i).clone();
			int e = Math.min(copy.getEndOffset(), length);
			if (copy.getStartOffset() >= e) {
				continue;
			}
			copy.setStartOffset(copy.getStartOffset() + index);
			copy.setEndOffset(e + index);
			insert(copy, position++);
			copy.setParent(this);
		}
		cachedFonts = null;
		collapseDataStructure();
	}

	/**
	 * Gives each run the default font family and size if it has none.
	 */
	public void installDefaults() {
		SimpleAttributeSet defaults = new SimpleAttributeSet();
		defaults.addAttribute(BasicElement.FontFamily, BasicElement.DEFAULT_FONT_FAMILY);
		defaults.addAttribute(BasicElement.FontSize, new Float(BasicElement.DEFAULT_FONT_SIZE));
		for (int i = 0; i < getElementCount(); i++) {
			getRun(i).installDefaults(defaults);
		}
		cachedFonts = null;
	}

	/**
	 * Merges neighbouring runs with equal attributes, unless merging is turned off.
	 */
	public void collapseDataStructure() {
		if (!collapseRuns) {
			return;
		}
		for (int i = getElementCount() - 1; i > 0; i--) {
			BasicElement run = getRun(i);
			BasicElement previous = getRun(i - 1);
			if (previous.getAttributes().equals(run.getAttributes()) && previous.getEndOffset() == run.getStartOffset()) {
				previous.setEndOffset(run.getEndOffset());
				remove(i);
				cachedFonts = null;
			}
		}
	}

	/**
	 * Returns the run holding the offset; the offset at the end of the text gives the last run.
	 */
	public BasicElement getBasicElementAt(int n) {
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			if (run.getStartOffset() <= n && n < run.getEndOffset()) {
				return run;
			}
		}
		if (getElementCount() > 0) {
			return getRun(getElementCount() - 1);
		}
		return null;
	}

	/**
	 * Returns the attributes at the offset: the paragraph's, overlaid with those of the run there.
	 */
	public AttributeSet getAttributes(int n) {
		SimpleAttributeSet set = new SimpleAttributeSet(attributes);
		BasicElement run = getBasicElementAt(n);
		if (run != null) {
			set.addAttributes(run.getAttributes());
		}
		return set;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Whether the attribute is set on the text from s to e: on all of it with one value if
	 * consistently is true, else anywhere in it.
	 */
	public boolean isAttributeDefined(int s, int e, Object attribute, boolean consistently) {
		Object first = null;
		boolean found = false;
		boolean any = false;
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			if (run.getEndOffset() <= s || run.getStartOffset() >= Math.max(e, s + 1)) {
				continue;
			}
			Object value = run.getAttribute(attribute);
			if (!found) {
				first = value;
				found = true;
			} else if (consistently && !same(first, value)) {
				return false;
			}
			if (value != null) {
				any = true;
			} else if (consistently) {
				return false;
			}
		}
		return any;
	}

	/**
	 * Returns {start, end} of the stretch around the offset where the attribute has the value, or
	 * null if it does not have it at the offset.
	 */
	public int[] getAttributeRange(int offset, Object attribute, Object value) {
		int index = -1;
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			if (run.getStartOffset() <= offset && offset < run.getEndOffset()) {
				index = i;
			}
		}
		if (index == -1 || !same(getRun(index).getAttribute(attribute), value)) {
			return null;
		}
		int first = index;
		while (first > 0 && same(getRun(first - 1).getAttribute(attribute), value)) {
			first--;
		}
		int last = index;
		while (last < getElementCount() - 1 && same(getRun(last + 1).getAttribute(attribute), value)) {
			last++;
		}
		return new int[] { getRun(first).getStartOffset(), getRun(last).getEndOffset() };
	}

	/**
	 * Returns the links set on the text before the offset length, each once.
	 */
	public Hyperlink[] getLinks(int length) {
		Vector v = new Vector();
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			if (run.getStartOffset() >= length) {
				continue;
			}
			Object link = run.getAttribute(BasicElement.Hyperlink);
			if (link instanceof Hyperlink && ((Hyperlink) link).getObject() != null && !v.contains(link)) {
				v.add(link);
			}
		}
		return (Hyperlink[]) v.toArray(new Hyperlink[v.size()]);
	}

	/**
	 * Whether any run is filled with a paint that is not a plain color.
	 */
	public boolean hasFancyFills() {
		for (int i = 0; i < getElementCount(); i++) {
			Object fg = getRun(i).getAttribute(BasicElement.Foreground);
			Object bg = getRun(i).getAttribute(BasicElement.Background);
			if ((fg != null && !(fg instanceof Color)) || (bg != null && !(bg instanceof Color))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rounds a color to the web-safe palette, whose components are multiples of 51.
	 */
	static Color toWebSafe(Color c) {
		return new Color(Math.round(c.getRed() / 51f) * 51, Math.round(c.getGreen() / 51f) * 51, Math.round(c.getBlue() / 51f) * 51, c.getAlpha());
	}

	/**
	 * Whether every foreground and background is a web-safe color.
	 */
	public boolean isWebSafe() {
		for (int i = 0; i < getElementCount(); i++) {
			Object[] paints = { getRun(i).getAttribute(BasicElement.Foreground), getRun(i).getAttribute(BasicElement.Background) };
			for (int j = 0; j < paints.length; j++) {
				if (paints[j] == null) {
					continue;
				}
				if (!(paints[j] instanceof Color) || !toWebSafe((Color) paints[j]).equals(paints[j])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Turns every foreground and background into a web-safe color; a paint becomes black.
	 */
	public void makeWebSafe() {
		Object[] keys = { BasicElement.Foreground, BasicElement.Background };
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			for (int j = 0; j < keys.length; j++) {
				Object p = run.getAttribute(keys[j]);
				if (p instanceof Color) {
					run.addAttribute(keys[j], toWebSafe((Color) p));
				} else if (p != null) {
					run.addAttribute(keys[j], Color.black);
				}
			}
		}
		collapseDataStructure();
	}

	public boolean transform(AffineTransform t) {
		boolean changed = false;
		for (int i = 0; i < getElementCount(); i++) {
			changed = getRun(i).transform(t) || changed;
		}
		return changed;
	}

	public boolean translate(double dx, double dy) {
		boolean changed = false;
		for (int i = 0; i < getElementCount(); i++) {
			changed = getRun(i).translate(dx, dy) || changed;
		}
		return changed;
	}

	public void prepForSVG(Rectangle2D frame) {
		for (int i = 0; i < getElementCount(); i++) {
			getRun(i).prepForSVG(frame);
		}
	}

	public void restoreFromSVG() {
		for (int i = 0; i < getElementCount(); i++) {
			getRun(i).restoreFromSVG();
		}
	}

	/**
	 * Keeps the font of each run until uncache().
	 */
	public void cache() {
		Font[] fonts = new Font[getElementCount()];
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = getRun(i).getFont();
		}
		cachedFonts = fonts;
	}

	public void uncache() {
		cachedFonts = null;
	}

	private Font getFont(int i) {
		Font[] fonts = cachedFonts;
		if (fonts != null && i < fonts.length) {
			return fonts[i];
		}
		return getRun(i).getFont();
	}

	/**
	 * Applies the paragraph's attributes to the document, which already holds the text, and each
	 * run's attributes to its range.
	 * @param removeFloats whether Float values (e.g. font sizes) are given as Integers, which
	 *   some writers expect
	 */
	public void createDocument(DefaultStyledDocument doc, boolean removeFloats) {
		doc.setParagraphAttributes(0, doc.getLength(), attributes, false);
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			int start = Math.min(run.getStartOffset(), doc.getLength());
			int end = Math.min(run.getEndOffset(), doc.getLength());
			SimpleAttributeSet set = new SimpleAttributeSet(run.getAttributes());
			if (removeFloats) {
				Enumeration names = run.getAttributes().getAttributeNames();
				while (names.hasMoreElements()) {
					Object key = names.nextElement();
					Object value = set.getAttribute(key);
					if (value instanceof Float) {
						set.addAttribute(key, new Integer(Math.round(((Float) value).floatValue())));
					}
				}
			}
			doc.setCharacterAttributes(start, end - start, set, true);
		}
	}

	/**
	 * Builds the text with TextAttributes for drawing: fonts, colors, underline, strikethrough,
	 * super- and subscript, bullets and the misspelling marks. The selected range is highlighted, and a
	 * link under the mouse takes the given color.
	 * @param selectionStart the start of the selection, or -1 for none
	 * @param mouseIndex the offset under the mouse, or -1
	 */
	public AttributedString createAttributedString(String text, int selectionStart, int selectionEnd, int mouseIndex, Color linkColorAtMouse) {
		AttributedString s = new AttributedString(text);
		int length = text.length();
		if (length == 0) {
			return s;
		}
		for (int i = 0; i < getElementCount(); i++) {
			BasicElement run = getRun(i);
			int start = Math.min(run.getStartOffset(), length);
			// Text after the last run is formatted like it, as it is typed there.
			int end = i == getElementCount() - 1 ? length : Math.min(run.getEndOffset(), length);
			if (end <= start) {
				continue;
			}
			s.addAttribute(TextAttribute.FONT, getFont(i), start, end);
			Object fg = run.getAttribute(BasicElement.Foreground);
			Object link = run.getAttribute(BasicElement.Hyperlink);
			boolean isLink = link instanceof Hyperlink && ((Hyperlink) link).getObject() != null;
			if (isLink && linkColorAtMouse != null && start <= mouseIndex && mouseIndex < end) {
				fg = linkColorAtMouse;
			} else if (isLink && BasicElement.getLinkForeground(run.getAttributes()) != null) {
				fg = BasicElement.getLinkForeground(run.getAttributes());
			}
			if (fg instanceof Paint) {
				s.addAttribute(TextAttribute.FOREGROUND, fg, start, end);
			}
			Object bg = run.getAttribute(BasicElement.Background);
			if (bg instanceof Paint) {
				s.addAttribute(TextAttribute.BACKGROUND, bg, start, end);
			}
			if (Boolean.TRUE.equals(run.getAttribute(BasicElement.Underline)) || (isLink && BasicElement.getLinkUnderline(run.getAttributes()))) {
				s.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, start, end);
			}
			if (Boolean.TRUE.equals(run.getAttribute(BasicElement.StrikeThrough))) {
				s.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, start, end);
			}
			if (Boolean.TRUE.equals(run.getAttribute(BasicElement.Superscript))) {
				s.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, start, end);
			} else if (Boolean.TRUE.equals(run.getAttribute(BasicElement.Subscript))) {
				s.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, start, end);
			}
			Object bullet = run.getAttribute(BasicElement.BulletType);
			if (BasicElement.BULLET_TYPE_PLAIN.equals(bullet) || BasicElement.BULLET_TYPE_NUMBER.equals(bullet)) {
				s.addAttribute(BasicElement.BulletType, bullet, start, end);
			}
			Object misspelling = run.getAttribute(BasicElement.Misspelling);
			if (misspelling != null && !BasicElement.NO_MISSPELLINGS.equals(misspelling)) {
				s.addAttribute(BasicElement.Misspelling, misspelling, start, end);
				Object ms = run.getAttribute(BasicElement.MisspellingStart);
				Object me = run.getAttribute(BasicElement.MisspellingEnd);
				if (ms != null) s.addAttribute(BasicElement.MisspellingStart, ms, start, end);
				if (me != null) s.addAttribute(BasicElement.MisspellingEnd, me, start, end);
			}
		}
		if (selectionStart >= 0 && selectionEnd > selectionStart) {
			int start = Math.min(selectionStart, length);
			int end = Math.min(selectionEnd, length);
			if (end > start) {
				s.addAttribute(TextAttribute.BACKGROUND, SystemColor.textHighlight, start, end);
				s.addAttribute(TextAttribute.FOREGROUND, SystemColor.textHighlightText, start, end);
			}
		}
		return s;
	}

	/**
	 * Equal when the paragraph attributes and all the runs are equal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ParagraphElement)) {
			return false;
		}
		ParagraphElement p = (ParagraphElement) obj;
		if (!p.attributes.equals(attributes) || p.getElementCount() != getElementCount()) {
			return false;
		}
		for (int i = 0; i < getElementCount(); i++) {
			if (!getRun(i).equals(p.getRun(i))) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		return attributes.hashCode() + getElementCount();
	}

	public String toString() {
		return "ParagraphElement[" + attributes + ", runs: " + (children == null ? "{}" : getChildString()) + "]";
	}
}
