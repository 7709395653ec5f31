package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Vector;

/**
 * Plain text in one font and color, drawn inside a rectangle. Lines break at new lines and wrap
 * at the width of the rectangle; the block of lines is placed by the horizontal and vertical
 * alignment (0 is left/top, 1 is right/bottom).
 */
public class SimpleTextBox {
	Font font;
	String text;
	Color color;
	boolean antialias;
	Rectangle2D bounds = new Rectangle2D.Float();
	float horizontalAlignment = 0.5f, verticalAlignment = 0.5f;

	public SimpleTextBox(Font font, String text, Color color, boolean antialias) {
		this.font = font;
		this.text = text == null ? "" : text;
		this.color = color;
		this.antialias = antialias;
	}

	public SimpleTextBox(String fontName, float size, String text, Color color, boolean antialias) {
		this(new Font(fontName, Font.PLAIN, 1).deriveFont(size), text, color, antialias);
	}

	public void setText(String s) {
		text = s == null ? "" : s;
	}

	/** 0 is left, 1 is center and 2 is right. */
	public void setAlignment(int alignment) {
		horizontalAlignment = alignment == 1 ? 0.5f : alignment == 2 ? 1f : 0f;
	}

	public void setHorizontalAlignment(float f) {
		horizontalAlignment = f;
	}

	public void setVerticalAlignment(float f) {
		verticalAlignment = f;
	}

	public void setBounds(double x, double y, double w, double h) {
		bounds.setFrame(x, y, w, h);
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	/** The width of the longest line, unwrapped. */
	public float getWidth(Graphics2D g) {
		float w = 0;
		TextLayout[] lines = getLines(g, -1);
		for (int i = 0; i < lines.length; i++) {
			w = Math.max(w, lines[i].getAdvance());
		}
		return w;
	}

	/** The height of the lines, unwrapped. */
	public float getHeight(Graphics2D g) {
		return getHeight(g, -1);
	}

	/** The height of the lines wrapped at the width. */
	public float getHeight(Graphics2D g, float width) {
		return height(getLines(g, width));
	}

	private static float height(TextLayout[] lines) {
		float h = 0;
		for (int i = 0; i < lines.length; i++) {
			h += lines[i].getAscent() + lines[i].getDescent() + (i < lines.length - 1 ? lines[i].getLeading() : 0);
		}
		return h;
	}

	/** Lines of the text, wrapped at the width when it is positive. */
	TextLayout[] getLines(Graphics2D g, float width) {
		FontRenderContext frc = new FontRenderContext(null, antialias, true);
		Vector v = new Vector();
		String[] paragraphs = text.split("\n", -1);
		for (int i = 0; i < paragraphs.length; i++) {
			if (paragraphs[i].length() == 0) {
				v.add(new TextLayout(" ", font, frc));
				continue;
			}
			AttributedString as = new AttributedString(paragraphs[i]);
			as.addAttribute(TextAttribute.FONT, font);
			LineBreakMeasurer lbm = new LineBreakMeasurer(as.getIterator(), frc);
			while (lbm.getPosition() < paragraphs[i].length()) {
				v.add(width > 0 ? lbm.nextLayout(width) : lbm.nextLayout(Float.MAX_VALUE));
			}
		}
		return (TextLayout[]) v.toArray(new TextLayout[v.size()]);
	}

	/**
	 * Draws the text in the bounds. With outline the bounds are framed too, and with clip nothing
	 * is drawn outside them.
	 */
	public void draw(Graphics2D g0, boolean outline, boolean clip) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
				: RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(color);
		if (outline) g.draw(bounds);
		if (clip) g.clip(bounds);
		TextLayout[] lines = getLines(g, (float) bounds.getWidth());
		float y = (float) (bounds.getY() + (bounds.getHeight() - height(lines)) * verticalAlignment);
		for (int i = 0; i < lines.length; i++) {
			y += lines[i].getAscent();
			float x = (float) (bounds.getX() + (bounds.getWidth() - lines[i].getAdvance()) * horizontalAlignment);
			lines[i].draw(g, x, y);
			y += lines[i].getDescent() + lines[i].getLeading();
		}
		g.dispose();
	}
}
