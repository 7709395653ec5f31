package com.t4l.awt;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

/**
 * One laid out line of a text box: a TextLayout and where its characters start and end in the
 * whole text. An empty line (an empty paragraph) has the height of its font but no characters.
 */
public class TextLine {
	final TextLayout layout;
	final int start, end;
	final boolean empty;
	/** True for the last line of a paragraph, which justification leaves alone. */
	final boolean lastOfParagraph;
	/** The room a bulleted paragraph keeps before the text of each of its lines. */
	float indent;
	/** The bullet or number drawn in that room on the paragraph's first line, or null. */
	TextLayout bullet;

	TextLine(TextLayout layout, int start, int end, boolean empty, boolean lastOfParagraph) {
		this.layout = layout;
		this.start = start;
		this.end = end;
		this.empty = empty;
		this.lastOfParagraph = lastOfParagraph;
	}

	public float getAscent() {
		return layout.getAscent();
	}

	public float getDescent() {
		return layout.getDescent();
	}

	public float getLeading() {
		return layout.getLeading();
	}

	public float getAdvance() {
		return empty ? 0 : indent + layout.getAdvance();
	}

	/** The height of the line without leading. */
	public float getHeight() {
		return getAscent() + getDescent();
	}

	/** The outline of the line's glyphs (and bullet), with its baseline origin at 0,0 before the transform. */
	public Shape getOutline(AffineTransform t) {
		java.awt.geom.GeneralPath p = new java.awt.geom.GeneralPath();
		if (bullet != null) p.append(bullet.getOutline(t), false);
		if (empty) return p;
		AffineTransform s = new AffineTransform(t);
		s.translate(indent, 0);
		p.append(layout.getOutline(s), false);
		return p;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void draw(Graphics2D g, float x, float baseline) {
		if (bullet != null) bullet.draw(g, x, baseline);
		if (!empty) layout.draw(g, x + indent, baseline);
	}

	/** The hit in this line nearest to x, y (relative to the line's origin on its baseline). */
	public TextHitInfo hitTest(float x, float y) {
		if (empty) return TextHitInfo.leading(0);
		return layout.hitTestChar(x - indent, y);
	}

	/** The caret at an offset within this line, relative to its baseline origin. */
	public Shape getCaretShape(int offset) {
		if (empty) return new java.awt.geom.Line2D.Float(0, -getAscent(), 0, getDescent());
		Shape caret = layout.getCaretShapes(Math.max(0, Math.min(offset, end - start)))[0];
		return AffineTransform.getTranslateInstance(indent, 0).createTransformedShape(caret);
	}

	/** The horizontal span (from, to) of the characters s to e of this line, relative to its origin. */
	public float[] getSpan(int s, int e) {
		if (empty || e <= s) return new float[] { 0, 0 };
		java.awt.geom.Rectangle2D r = layout.getLogicalHighlightShape(s, e).getBounds2D();
		return new float[] { indent + (float) r.getMinX(), indent + (float) r.getMaxX() };
	}
}
