package com.t4l.i18n;

import java.awt.ComponentOrientation;
import java.util.Locale;

import javax.swing.JTextField;

/**
 * A text field that takes the locale and its text direction when the locale changes.
 */
public class LocalizedTextField extends JTextField implements Localizable {
	public LocalizedTextField() {
		super();
	}

	public LocalizedTextField(int columns) {
		super(columns);
	}

	public LocalizedTextField(String text) {
		super(text);
	}

	public void updateLocale(Locale l) {
		setLocale(l);
		setComponentOrientation(ComponentOrientation.getOrientation(l));
	}
}
