package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Shows a SimpleTextBox: text that wraps at the width of the component. The width given to the
 * constructor is the preferred width; with none the text is as wide as its longest line.
 */
public class SimpleTextBoxComponent extends JComponent {
	SimpleTextBox textBox;
	float preferredWidth;
	String text;
	/** True if this component made the text box, so that it follows setFont. */
	boolean ownsTextBox;
	/** The alignment last given to setAlignment, or null if none was given. */
	Integer alignment;

	public SimpleTextBoxComponent(SimpleTextBox textBox) {
		this(textBox, -1);
	}

	public SimpleTextBoxComponent(SimpleTextBox textBox, float width) {
		this.textBox = textBox;
		preferredWidth = width;
	}

	public SimpleTextBoxComponent(String text) {
		this(text, -1);
	}

	public SimpleTextBoxComponent(String text, float width) {
		this.text = text;
		preferredWidth = width;
		ownsTextBox = true;
		Font font = UIManager.getFont("Label.font");
		super.setFont(font);
		textBox = new SimpleTextBox(font, text, Color.black, true);
	}

	public void setText(String s) {
		text = s;
		textBox.setText(s);
		revalidate();
		repaint();
	}

	public void setAlignment(int alignment) {
		this.alignment = Integer.valueOf(alignment);
		textBox.setAlignment(alignment);
		repaint();
	}

	public void setFont(Font f) {
		super.setFont(f);
		if (ownsTextBox && textBox != null) {
			textBox = new SimpleTextBox(f, text, Color.black, true);
			if (alignment != null)
				textBox.setAlignment(alignment.intValue());
			revalidate();
			repaint();
		}
	}

	private static Graphics2D createScratchGraphics() {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		return g;
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Insets i = getInsets();
		Graphics2D g = createScratchGraphics();
		float w = preferredWidth;
		if (w <= 0)
			w = textBox.getWidth(g) + 1;
		// Once laid out, the text wraps at the width it was given.
		float textWidth = getWidth() > 0 ? getWidth() - i.left - i.right : w;
		float h = textBox.getHeight(g, textWidth);
		g.dispose();
		return new Dimension((int) Math.ceil(w) + i.left + i.right, (int) Math.ceil(h) + i.top + i.bottom);
	}

	/**
	 * The height depends on the width, so the layout is done again when the width changes.
	 */
	public void setBounds(int x, int y, int w, int h) {
		boolean widthChanged = w != getWidth();
		super.setBounds(x, y, w, h);
		if (widthChanged)
			revalidate();
	}

	public Dimension getMinimumSize() {
		if (isMinimumSizeSet())
			return super.getMinimumSize();
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Graphics2D g = (Graphics2D) g0.create();
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		Insets i = getInsets();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		textBox.setBounds(i.left, i.top, getWidth() - i.left - i.right, getHeight() - i.top - i.bottom);
		textBox.draw(g, false, false);
		g.dispose();
	}
}
