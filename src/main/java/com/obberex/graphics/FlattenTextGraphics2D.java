/*
 * Forwards every call to the wrapped graphics with all OptimizedGraphics2D savings off, so nothing
 * is skipped, and changes only the text calls. With flatten on, a string or glyph vector becomes
 * its outline shape at the drawing position and goes through fill, so it takes the current paint;
 * with flatten off, text passes on untouched.
 */
package com.obberex.graphics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;

/**
 * Hands painting on to another Graphics2D, with text (when flatten is on) turned into the fill
 * of its outline, so that whatever records the painting sees shapes instead of strings.
 */
public class FlattenTextGraphics2D extends OptimizedGraphics2D {
	final boolean flatten;

	public FlattenTextGraphics2D(Graphics2D g, boolean flatten) {
		super(g, 0);
		this.flatten = flatten;
	}

	public Graphics create() {
		// The copy wraps a copy of the wrapped graphics and keeps the flatten choice, so painting
		// done through created graphics is flattened too.
		return new FlattenTextGraphics2D((Graphics2D) g.create(), flatten);
	}

	public void drawGlyphVector(GlyphVector v, float x, float y) {
		if (flatten) fill(v.getOutline(x, y));
		else super.drawGlyphVector(v, x, y);
	}

	public void drawString(String str, float x, float y) {
		// An empty string draws nothing and is skipped, since a TextLayout cannot be built from
		// zero characters.
		if (!flatten) super.drawString(str, x, y);
		else if (str.length() > 0) fill(new TextLayout(str, getFont(), getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (!flatten) super.drawString(iterator, x, y);
		else if (iterator.getEndIndex() > iterator.getBeginIndex())
			fill(new TextLayout(iterator, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}
}
