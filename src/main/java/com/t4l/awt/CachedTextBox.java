/*
 * Keeps the line layouts from TextBox.getLayouts together with the values that produced them:
 * render context, width, height, line limit and selection type. On a match it returns the same
 * array without laying out again. draw lays the text out through that cache and places the lines.
 * It paints each line's background, then the line and any misspelling underline, and finally the
 * caret. drawMisspellings walks the attribute runs of one line. clearCache and getLayouts hold the
 * same lock, so a clear cannot interleave with storing a new layout.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import com.t4l.text.BasicElement;

/**
 * A text box that keeps its last layout, so that painting the same text again does not lay it
 * out again. Subclasses call clearCache() whenever the text, its attributes or the selection
 * change.
 */
public abstract class CachedTextBox extends TextBox {
	private static final long serialVersionUID = 1L;

	/**
	 * A null cachedLines means there is no cache; the other fields are the key of the last layout.
	 * Being transient, they come back null or zero after deserialization, which forces a new
	 * layout.
	 */
	transient TextLine[] cachedLines;
	transient FontRenderContext cachedFrc;
	transient float cachedWidth, cachedHeight;
	transient int cachedMaxLines, cachedSelection;

	protected void clearCache() {
		synchronized (lock) {
			cachedLines = null;
		}
	}

	protected TextLine[] getLayouts(FontRenderContext frc, AttributedString as, float maxWidth, int maxLines, float maxHeight, int includeSelection) {
		synchronized (lock) {
			// The string as is not part of the key, so a changed string with the same key gets the
			// old lines unless clearCache ran first.
			if (cachedLines != null && frc.equals(cachedFrc) && maxWidth == cachedWidth && maxHeight == cachedHeight && maxLines == cachedMaxLines
					&& includeSelection == cachedSelection) return cachedLines;
			TextLine[] lines = super.getLayouts(frc, as, maxWidth, maxLines, maxHeight, includeSelection);
			cachedLines = lines;
			cachedFrc = frc;
			cachedWidth = maxWidth;
			cachedHeight = maxHeight;
			cachedMaxLines = maxLines;
			cachedSelection = includeSelection;
			return lines;
		}
	}

	/**
	 * Draws the text in the inset bounds and returns the bounds of the lines drawn. The paint of
	 * the KEY_TEXT_BACKGROUND hint goes behind each line, and with drawCursor the caret is drawn
	 * where the selection is empty. selectionType above 1 (the editor's drawing) shows the
	 * selection and gives misspelled words a red wavy line.
	 */
	protected Rectangle2D draw(Graphics2D g, AttributedString as, float hAlignment, float vJustification, float vAlignment, boolean drawCursor,
			float cursorSize, int selectionType) {
		FontRenderContext frc = g.getFontRenderContext();
		// No line or height limit is passed, so every line is laid out and only the context, width
		// and selection type vary the cache key.
		TextLine[] lines = getLayouts(frc, as, (float) insetBounds.getWidth(), Integer.MAX_VALUE, Float.MAX_VALUE, selectionType);
		float[][] positions = getLayoutPositions(lines, insetBounds, hAlignment, vAlignment, vJustification, null);
		Object background = g.getRenderingHint(KEY_TEXT_BACKGROUND);
		Rectangle2D drawn = null;
		// With selectionType above 1, misspellings are read from
		// getAttributedString(selectionType) rather than from as.
		AttributedString marked = selectionType > 1 ? getAttributedString(selectionType) : as;
		for (int i = 0; i < lines.length; i++) {
			// Every line after the first starts below its leading.
			float top = positions[i][1] + (i > 0 ? lines[i].getLeading() : 0);
			Rectangle2D r = new Rectangle2D.Float(positions[i][0], top, lines[i].getAdvance(), lines[i].getHeight());
			// Only a hint value that is a Paint fills the line box; the previous paint is restored
			// afterward.
			if (background instanceof Paint) {
				Paint p = g.getPaint();
				g.setPaint((Paint) background);
				g.fill(r);
				g.setPaint(p);
			}
			float baseline = baseline(lines, i, positions[i][1]);
			lines[i].draw(g, positions[i][0], baseline);
			if (selectionType > 1) drawMisspellings(g, marked, lines[i], positions[i][0], baseline);
			// drawn grows to the union of all line rectangles.
			if (drawn == null) drawn = r;
			else drawn.add(r);
		}
		// The caret needs a start position and no range: selection2 unset or equal to selection1.
		if (drawCursor && selection1 != -1 && (selection2 == -1 || selection2 == selection1)) {
			Shape caret = getCaretShape(lines, (float) insetBounds.getX(), (float) insetBounds.getY(), (float) insetBounds.getWidth(),
					(float) insetBounds.getHeight(), hAlignment, vJustification, vAlignment, selection1, as, cursorSize);
			if (caret != null) {
				Paint p = g.getPaint();
				// setColor replaces the paint, which is why the paint saved in p is restored
				// afterward.
				g.setColor(Color.black);
				Stroke s = g.getStroke();
				g.setStroke(new BasicStroke(1));
				g.draw(caret);
				g.setStroke(s);
				g.setPaint(p);
			}
		}
		// With no lines the result is a zero-size rectangle at the inset origin.
		return drawn == null ? new Rectangle2D.Float((float) insetBounds.getX(), (float) insetBounds.getY(), 0, 0) : drawn;
	}

	private static void drawMisspellings(Graphics2D g, AttributedString as, TextLine line, float x, float baseline) {
		if (line.empty) return;
		AttributedCharacterIterator i = as.getIterator();
		int index = line.getStart();
		while (index < line.getEnd()) {
			i.setIndex(index);
			// The run ends where the Misspelling value changes, clipped to the line end; getSpan
			// takes offsets relative to the line start.
			int limit = Math.min(i.getRunLimit(BasicElement.Misspelling), line.getEnd());
			if (i.getAttribute(BasicElement.Misspelling) != null) {
				float[] span = line.getSpan(index - line.getStart(), limit - line.getStart());
				GeneralPath wave = new GeneralPath();
				float y = baseline + line.getDescent() / 2 + 1;
				wave.moveTo(x + span[0], y);
				boolean up = true;
				// Every 2 pixels the wave alternates between y-1.5 and y; a span from 0 to 6 at
				// x=0 gives (0,y), (2,y-1.5), (4,y), (6,y-1.5).
				for (float wx = x + span[0] + 2; wx <= x + span[1]; wx += 2) {
					wave.lineTo(wx, up ? y - 1.5f : y);
					up = !up;
				}
				Paint p = g.getPaint();
				g.setColor(Color.red);
				Stroke s = g.getStroke();
				g.setStroke(new BasicStroke(1));
				g.draw(wave);
				g.setStroke(s);
				g.setPaint(p);
			}
			// Taking the max with index+1 makes the loop advance even if the run limit does not.
			index = Math.max(limit, index + 1);
		}
	}
}
