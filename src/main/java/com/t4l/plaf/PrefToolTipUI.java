package com.t4l.plaf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * A tool tip UI that keeps tips to a preferred width: a long tip is wrapped onto several lines
 * instead of running across the screen. Tips in HTML are left to the basic UI.
 */
public class PrefToolTipUI extends BasicToolTipUI {

	/** The widest a tip's text gets before it wraps. */
	static final int PREFERRED_WIDTH = 300;

	static PrefToolTipUI sharedInstance = new PrefToolTipUI();

	/** Makes this the UI of every tool tip created from now on. */
	public static void initialize() {
		UIManager.put("ToolTipUI", PrefToolTipUI.class.getName());
	}

	public static ComponentUI createUI(JComponent c) {
		return sharedInstance;
	}

	JTextArea stamp = new JTextArea();

	public PrefToolTipUI() {
		stamp.setLineWrap(true);
		stamp.setWrapStyleWord(true);
		stamp.setOpaque(false);
		stamp.setBorder(null);
	}

	private boolean isPlain(JComponent c) {
		String text = ((JToolTip)c).getTipText();
		return text!=null && !text.regionMatches(true, 0, "<html>", 0, 6);
	}

	/** Prepares the text area that lays out and paints a plain tip. */
	private JTextArea getStamp(JComponent c) {
		stamp.setFont(c.getFont());
		stamp.setForeground(c.getForeground());
		stamp.setText(((JToolTip)c).getTipText());
		// one line as wide as it needs, up to the preferred width
		stamp.setLineWrap(false);
		int width = Math.min(PREFERRED_WIDTH, stamp.getPreferredSize().width);
		stamp.setLineWrap(true);
		stamp.setSize(width, Short.MAX_VALUE);
		stamp.setSize(width, stamp.getPreferredSize().height);
		return stamp;
	}

	public Dimension getPreferredSize(JComponent c) {
		if(!isPlain(c))
			return super.getPreferredSize(c);
		JTextArea t = getStamp(c);
		Insets i = c.getInsets();
		return new Dimension(t.getWidth() + i.left + i.right + 6, t.getHeight() + i.top + i.bottom + 2);
	}

	public void paint(Graphics g, JComponent c) {
		if(!isPlain(c)) {
			super.paint(g, c);
			return;
		}
		JTextArea t = getStamp(c);
		Insets i = c.getInsets();
		Graphics g2 = g.create(i.left + 3, i.top + 1, t.getWidth(), t.getHeight());
		t.paint(g2);
		g2.dispose();
	}
}
