package com.t4l.awt;

import java.awt.Font;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;
import java.util.Vector;

import com.t4l.text.BasicElement;

/**
 * Text laid out in a rectangle: the bounds, the insets inside them, the selection and the
 * horizontal justification, with the layout arithmetic that the text boxes share. Lines break at
 * new lines and wrap at the width; a line's position is given by its top left corner.
 */
public abstract class TextBox implements Serializable {
	private static final long serialVersionUID = 1L;

	/** A rendering hint: the paint drawn behind the lines of text, if any. */
	public static final RenderingHints.Key KEY_TEXT_BACKGROUND = CustomRenderingHintsKey.getKey("text background");

	/** The font of text without attributes. */
	static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 18);

	protected Object lock = new int[0];
	/** While set, the alignment setters leave the box as it is. */
	public boolean locked = false;
	protected float justification = 0;
	protected Rectangle2D bounds = new Rectangle2D.Float();
	protected Rectangle2D insetBounds = new Rectangle2D.Float();
	protected Insets textInsets = new Insets(0, 0, 0, 0);
	/** The ends of the selection; -1 when there is none. Equal ends mark the caret. */
	protected int selection1 = -1, selection2 = -1;

	/** The text and its attributes. */
	public abstract AttributedString getAttributedString();

	/** The text as getLayouts lays it out: includeSelection above 1 marks the selection too. */
	protected AttributedString getAttributedString(int includeSelection) {
		return getAttributedString();
	}

	/** Drops whatever was kept of the layout; called when the text or its geometry change. */
	protected abstract void clearCache();

	public FontRenderContext getFontRenderContext() {
		return new FontRenderContext(new AffineTransform(), true, true);
	}

	public float getJustification() {
		return justification;
	}

	public void setJustification(float f) {
		if (justification != f) clearCache();
		justification = f;
	}

	public Rectangle2D getBounds() {
		synchronized (lock) {
			return (Rectangle2D) bounds.clone();
		}
	}

	public void setBounds(Rectangle2D r) {
		setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	public void setBounds(double x, double y, double w, double h) {
		synchronized (lock) {
			if (bounds.getWidth() != w || bounds.getHeight() != h) clearCache();
			bounds.setFrame(x, y, w, h);
			updateInsetBounds();
		}
	}

	public Insets getInsets() {
		return (Insets) textInsets.clone();
	}

	public void setInsets(Insets i) {
		synchronized (lock) {
			textInsets = (Insets) i.clone();
			clearCache();
			updateInsetBounds();
		}
	}

	void updateInsetBounds() {
		insetBounds.setFrame(bounds.getX() + textInsets.left, bounds.getY() + textInsets.top,
				Math.max(0, bounds.getWidth() - textInsets.left - textInsets.right), Math.max(0, bounds.getHeight() - textInsets.top - textInsets.bottom));
	}

	/** The selection ends, as set (the first may lie after the second). */
	public int[] getSelection() {
		return new int[] { selection1, selection2 };
	}

	public void setSelection(int s1, int s2) {
		synchronized (lock) {
			if (s1 != selection1 || s2 != selection2) clearCache();
			selection1 = s1;
			selection2 = s2;
		}
	}

	/** The lower end of the selection, or -1. */
	public int getSelectionStart() {
		if (selection1 == -1 || selection2 == -1) return selection1 == -1 ? selection2 : selection1;
		return Math.min(selection1, selection2);
	}

	/** The upper end of the selection, or -1. */
	public int getSelectionEnd() {
		if (selection1 == -1 || selection2 == -1) return selection1 == -1 ? selection2 : selection1;
		return Math.max(selection1, selection2);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TextBox)) return false;
		TextBox t = (TextBox) obj;
		return t.bounds.equals(bounds) && t.textInsets.equals(textInsets) && t.justification == justification;
	}

	public int hashCode() {
		return bounds.hashCode();
	}

	// Layout =========================================================================

	/**
	 * Lays the text out in lines no wider than maxWidth, stopping after maxLines lines or when the
	 * next line would pass maxHeight (the first line is always laid out). With includeSelection
	 * above 1 the selection is marked in the text.
	 */
	protected TextLine[] getLayouts(FontRenderContext frc, AttributedString as, float maxWidth, int maxLines, float maxHeight, int includeSelection) {
		if (includeSelection > 1) as = getAttributedString(includeSelection);
		if (maxWidth <= 0) maxWidth = Float.MAX_VALUE;
		AttributedCharacterIterator i = as.getIterator();
		int length = i.getEndIndex();
		Vector lines = new Vector();
		float height = 0;
		LineBreakMeasurer lbm = length > 0 ? new LineBreakMeasurer(i, frc) : null;
		int position = 0;
		// a paragraph with a bullet type keeps room for its bullet or number on each of its lines;
		// numbers count the numbered paragraphs that follow each other
		boolean paragraphStart = true;
		TextLayout bullet = null;
		float indent = 0;
		int number = 0;
		while (lines.size() < maxLines) {
			int limit = position;
			while (limit < length && i.setIndex(limit) != '\n') {
				limit++;
			}
			TextLine line;
			if (limit == position) {
				line = new TextLine(emptyLayout(i, position, length, frc), position, position, true, true);
				position = limit + 1;
			} else {
				if (paragraphStart) {
					i.setIndex(position);
					Object type = i.getAttribute(BasicElement.BulletType);
					number = BasicElement.BULLET_TYPE_NUMBER.equals(type) ? number + 1 : 0;
					bullet = bulletLayout(i, type, number, frc);
					indent = bullet == null ? 0 : bullet.getAdvance();
				}
				float width = Math.max(1, maxWidth - indent);
				lbm.setPosition(position);
				TextLayout layout = lbm.nextLayout(width, limit, false);
				int end = lbm.getPosition();
				boolean last = end >= limit;
				if (!last && justification > 0 && maxWidth < Float.MAX_VALUE) {
					layout = layout.getJustifiedLayout(layout.getAdvance() + (width - layout.getAdvance()) * justification);
				}
				line = new TextLine(layout, position, end, false, last);
				line.indent = indent;
				line.bullet = paragraphStart ? bullet : null;
				paragraphStart = last;
				position = last ? limit + 1 : end;
			}
			float h = line.getHeight() + (lines.size() > 0 ? line.getLeading() : 0);
			if (lines.size() > 0 && height + h > maxHeight) break;
			height += h;
			lines.add(line);
			if (position > length) break;
		}
		return (TextLine[]) lines.toArray(new TextLine[lines.size()]);
	}

	/**
	 * The bullet or number that starts a paragraph of the bullet type, in the attributes of its
	 * first character; null for no bullet.
	 */
	static TextLayout bulletLayout(AttributedCharacterIterator i, Object type, int number, FontRenderContext frc) {
		String s;
		if (BasicElement.BULLET_TYPE_PLAIN.equals(type)) s = "\u2022 ";
		else if (BasicElement.BULLET_TYPE_NUMBER.equals(type)) s = number + ". ";
		else return null;
		return new TextLayout(new AttributedString(s, i.getAttributes()).getIterator(), frc);
	}

	/** The layout of an empty line: a space in the font at index (or the default font). */
	static TextLayout emptyLayout(AttributedCharacterIterator i, int index, int length, FontRenderContext frc) {
		Map attributes = null;
		if (length > 0) {
			i.setIndex(Math.min(index, length - 1));
			attributes = i.getAttributes();
		}
		AttributedString space = new AttributedString(" ");
		if (attributes != null && !attributes.isEmpty()) space.addAttributes(attributes, 0, 1);
		else space.addAttribute(TextAttribute.FONT, DEFAULT_FONT);
		return new TextLayout(space.getIterator(), frc);
	}

	/** The layouts of the text at the width of the inset bounds, in the box's font render context. */
	protected TextLine[] getLayouts(int includeSelection) {
		return getLayouts(getFontRenderContext(), getAttributedString(), (float) insetBounds.getWidth(), Integer.MAX_VALUE, Float.MAX_VALUE,
				includeSelection);
	}

	/** The layouts of the text at that width, with no limit on lines or height. */
	protected TextLine[] getLayouts(FontRenderContext frc, AttributedString as, float maxWidth, int includeSelection) {
		return getLayouts(frc, as, maxWidth, Integer.MAX_VALUE, Float.MAX_VALUE, includeSelection);
	}

	/** The width of the widest line. */
	protected static float getWidth(TextLine[] lines) {
		float w = 0;
		for (int i = 0; i < lines.length; i++) {
			w = Math.max(w, lines[i].getAdvance());
		}
		return w;
	}

	/** The height of the lines, with the leading between them. */
	protected static float getHeight(TextLine[] lines) {
		float h = 0;
		for (int i = 0; i < lines.length; i++) {
			h += lines[i].getHeight() + (i > 0 ? lines[i].getLeading() : 0);
		}
		return h;
	}

	/**
	 * The top left corner of each line in the bounds: placed by the horizontal alignment across
	 * the width and by the vertical alignment down the height, with vJustification of the spare
	 * height spread between the lines. Stored in dest when it is large enough.
	 */
	protected static float[][] getLayoutPositions(TextLine[] lines, Rectangle2D r, float hAlignment, float vAlignment, float vJustification,
			float[][] dest) {
		if (dest == null || dest.length < lines.length) dest = new float[lines.length][2];
		float height = getHeight(lines);
		float spare = (float) Math.max(0, r.getHeight() - height);
		float gap = lines.length > 1 ? spare * vJustification / (lines.length - 1) : 0;
		float y = (float) r.getY() + (spare - gap * (lines.length - 1)) * vAlignment;
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) y += lines[i - 1].getHeight() + (i > 1 ? lines[i - 1].getLeading() : 0) + gap;
			dest[i][0] = (float) (r.getX() + (r.getWidth() - lines[i].getAdvance()) * hAlignment);
			dest[i][1] = y;
		}
		return dest;
	}

	/** The y of a line's baseline, from its top. */
	static float baseline(TextLine[] lines, int i, float top) {
		return top + lines[i].getAscent() + (i > 0 ? lines[i].getLeading() : 0);
	}

	/** Where the point falls in the text laid out in the inset bounds with these alignments. */
	protected LayoutHitInfo getLayoutHit(Point2D p, float hAlignment, float vAlignment, float vJustification) {
		TextLine[] lines = getLayouts(0);
		float[][] positions = getLayoutPositions(lines, insetBounds, hAlignment, vAlignment, vJustification, null);
		int line = lines.length - 1;
		for (int i = 0; i < lines.length - 1; i++) {
			if (p.getY() < positions[i + 1][1]) {
				line = i;
				break;
			}
		}
		TextHitInfo hit = lines[line].hitTest((float) (p.getX() - positions[line][0]), (float) (p.getY() - baseline(lines, line, positions[line][1])));
		return new LayoutHitInfo(hit, Math.min(lines[line].getStart() + hit.getInsertionIndex(), lines[line].getEnd()));
	}

	/**
	 * The caret at a position of the text laid out in the rectangle: the caret of that place in
	 * its line, or (with a positive cursorSize) a line that tall standing on the baseline.
	 */
	public static Shape getCaretShape(TextLine[] lines, float x, float y, float w, float h, float hAlignment, float vJustification,
			float vAlignment, int caretPosition, AttributedString as, float cursorSize) {
		if (lines.length == 0) return null;
		float[][] positions = getLayoutPositions(lines, new Rectangle2D.Float(x, y, w, h), hAlignment, vAlignment, vJustification, null);
		int line = lines.length - 1;
		for (int i = 0; i < lines.length; i++) {
			if (caretPosition <= lines[i].getEnd() && (caretPosition < lines[i].getEnd() || lines[i].lastOfParagraph || i == lines.length - 1)) {
				line = i;
				break;
			}
		}
		float bx = positions[line][0], by = baseline(lines, line, positions[line][1]);
		Shape caret = lines[line].getCaretShape(caretPosition - lines[line].getStart());
		AffineTransform t = AffineTransform.getTranslateInstance(bx, by);
		if (cursorSize > 0) {
			Rectangle2D r = caret.getBounds2D();
			return t.createTransformedShape(new Line2D.Double(r.getCenterX(), lines[line].getDescent(), r.getCenterX(), lines[line].getDescent() - cursorSize));
		}
		return t.createTransformedShape(caret);
	}
}
