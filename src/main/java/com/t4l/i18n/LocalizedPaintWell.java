package com.t4l.i18n;

import com.t4l.swing.PaintWell;
import com.t4l.util.Strings;

import java.awt.Color;
import java.util.Locale;

/**
 * A PaintWell whose tool tip is given as a key and follows the locale.
 */
public class LocalizedPaintWell extends PaintWell implements Localizable {
	private String tooltipKey;

	public LocalizedPaintWell(Color c, boolean clickable) {
		super(c, clickable);
	}

	public void setToolTipKey(String tipKey) {
		this.tooltipKey = tipKey;
		if (tooltipKey != null) {
			button.setToolTipText(Strings.DEFAULT.get(tooltipKey));
		}
	}

	public void updateLocale(Locale l) {
		if (tooltipKey != null) {
			Strings.DEFAULT.setLocale(l);
			button.setToolTipText(Strings.DEFAULT.get(tooltipKey));
		}
	}
}
