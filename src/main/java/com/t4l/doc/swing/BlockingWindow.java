package com.t4l.doc.swing;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

/**
 * A glass pane that, while visible, takes every mouse and key event so the frame beneath it
 * cannot be used, and shows a busy cursor.
 */
public class BlockingWindow extends JComponent {
	private static final long serialVersionUID = 1L;

	public BlockingWindow() {
		setOpaque(false);
		addMouseListener(new MouseAdapter() {});
		addMouseMotionListener(new MouseMotionAdapter() {});
		addKeyListener(new KeyAdapter() {});
		setVisible(false);
	}

	public void block() {
		block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void block(Cursor cursor) {
		setCursor(cursor);
		setVisible(true);
		requestFocusInWindow();
	}

	public void unBlock() {
		setVisible(false);
		setCursor(Cursor.getDefaultCursor());
	}
}
