/*
 * Shows one splash window at a time through static methods: createAndShowSplashScreen builds it
 * and records it in current, setDisplayText updates that window's text line from any thread, and
 * dispose clears the record.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A window showing an image while a program starts, with a line of text at its bottom that tells
 * what is being done.
 */
public class SplashScreen extends JWindow {
	/**
	 * The splash screen shown last, or null once it has been disposed.
	 */
	private static SplashScreen current;

	BufferedImage image;
	String text = "";

	JComponent view = new JComponent() {
		public Dimension getPreferredSize() {
			// pack() sizes the window to the image through this.
			return new Dimension(image.getWidth(), image.getHeight());
		}

		protected void paintComponent(Graphics g0) {
			Graphics2D g = (Graphics2D) g0;
			g.drawImage(image, 0, 0, null);
			String s = text;
			if (s != null && s.length() > 0) {
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setFont(getFont().deriveFont(11f));
				g.setColor(Color.black);
				int w = g.getFontMetrics().stringWidth(s);
				// The text is centered horizontally, with its baseline 10 pixels above the bottom
				// edge.
				g.drawString(s, (getWidth() - w) / 2, getHeight() - 10);
			}
		}
	};

	public SplashScreen(BufferedImage image) {
		this.image = image;
		getContentPane().add(view);
		pack();
		setLocationRelativeTo(null);
	}

	public static SplashScreen createAndShowSplashScreen(BufferedImage image) {
		current = new SplashScreen(image);
		current.setVisible(true);
		return current;
	}

	/**
	 * Sets the text of the splash screen that is showing, if any.
	 */
	public static void setDisplayText(final String s) {
		final SplashScreen splash = current;
		if (splash == null)
			return;
		splash.text = s;
		// On the event dispatch thread, a queued repaint would wait until the current work there
		// finishes, so the text is painted at once.
		if (SwingUtilities.isEventDispatchThread()) {
			splash.view.paintImmediately(0, 0, splash.view.getWidth(), splash.view.getHeight());
		} else {
			splash.view.repaint();
		}
	}

	public void dispose() {
		if (current == this)
			current = null;
		super.dispose();
	}
}
