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
		return empty ? 0 : layout.getAdvance();
	}

	/** The height of the line without leading. */
	public float getHeight() {
		return getAscent() + getDescent();
	}

	/** The outline of the line's glyphs, with its baseline origin at 0,0 before the transform. */
	public Shape getOutline(AffineTransform t) {
		if (empty) return new java.awt.geom.GeneralPath();
		return layout.getOutline(t);
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public void draw(Graphics2D g, float x, float baseline) {
		if (!empty) layout.draw(g, x, baseline);
	}

	/** The hit in this line nearest to x, y (relative to the line's origin on its baseline). */
	public TextHitInfo hitTest(float x, float y) {
		if (empty) return TextHitInfo.leading(0);
		return layout.hitTestChar(x, y);
	}

	/** The caret at an offset within this line, relative to its baseline origin. */
	public Shape getCaretShape(int offset) {
		if (empty) return new java.awt.geom.Line2D.Float(0, -getAscent(), 0, getDescent());
		return layout.getCaretShapes(Math.max(0, Math.min(offset, end - start)))[0];
	}

	/** The horizontal span (from, to) of the characters s to e of this line, relative to its origin. */
	public float[] getSpan(int s, int e) {
		if (empty || e <= s) return new float[] { 0, 0 };
		java.awt.geom.Rectangle2D r = layout.getLogicalHighlightShape(s, e).getBounds2D();
		return new float[] { (float) r.getMinX(), (float) r.getMaxX() };
	}
}
