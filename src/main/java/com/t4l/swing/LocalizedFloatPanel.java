/*
 * Keeps a FloatPanel's tooltip in step with the language: the key is stored, and updateLocale
 * looks its text up and sets it on both the panel and the component getComponent returns.
 */
package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.util.Locale;

/**
 * A FloatPanel whose tooltip is a localized string, given by its key.
 */
public class LocalizedFloatPanel extends FloatPanel implements Localizable {
	String toolTipKey;

	public LocalizedFloatPanel(String toolTipKey, int columns, float min, float max, boolean useSpin) {
		super(columns, min, max, useSpin);
		this.toolTipKey = toolTipKey;
		updateLocale(null);
	}

	public LocalizedFloatPanel(String toolTipKey, int cols, float min, float max, float current, float increment, boolean useSpin) {
		super(cols, min, max, current, increment, useSpin);
		this.toolTipKey = toolTipKey;
		updateLocale(null);
	}

	/**
	 * The Locale argument is unused here, so the constructors can pass null and get the current
	 * text.
	 */
	public void updateLocale(Locale l) {
		String tip = Strings.Get(toolTipKey);
		setToolTipText(tip);
		getComponent().setToolTipText(tip);
	}
}
