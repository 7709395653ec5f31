package com.t4l.i18n;

import java.awt.ComponentOrientation;
import java.util.Locale;

import javax.swing.JFormattedTextField;

/**
 * A formatted text field that takes the locale and its text direction when the locale changes.
 */
public class LocalizedFormattedTextField extends JFormattedTextField implements Localizable {
	public LocalizedFormattedTextField() {
		super();
	}

	public void updateLocale(Locale l) {
		setLocale(l);
		setComponentOrientation(ComponentOrientation.getOrientation(l));
	}
}
