package com.t4l.swing;

import com.t4l.error.ErrorManager;

import java.awt.Graphics;

import javax.swing.JTextField;

/**
 * A text field whose exceptions while painting are logged and not passed on, so that a fault of
 * the text view can't break the painting of the window.
 */
public class SaferTextField extends JTextField {

	public SaferTextField(int columns) {
		super(columns);
	}

	public void paint(Graphics g) {
		try {
			super.paint(g);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
}
