/*
 * A color well whose button tooltip is looked up by key in Strings.DEFAULT, once when the key is
 * set and again on each locale change.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Color;

public class LocalizedColorWell extends com.t4l.swing.ColorWell implements Localizable {
	private String tooltipKey;
	private Strings strings;

	public LocalizedColorWell(Color c) {
		super(c);
	}

	public LocalizedColorWell(Color c, boolean clickable) {
		super(c, clickable);
	}

	public LocalizedColorWell(Color c, boolean clickable, int width, int height) {
		super(c, clickable, width, height);
	}

	public void setToolTipKey(String tipKey) {
		this.tooltipKey = tipKey;
		// The shared strings keep their current locale here.
		if (strings == null) {
			strings = Strings.DEFAULT;
		}
		if (tooltipKey != null) {
			button.setToolTipText(strings.get(tooltipKey));
		}
	}

	public void updateLocale(java.util.Locale l) {

		// strings is only ever assigned Strings.DEFAULT.
		if (strings == null) {
			strings = Strings.DEFAULT;
		}
		// A null locale falls back to the JVM default, and the tooltip is re-read only when a key
		// has been set.
		if (l == null) {
			l = java.util.Locale.getDefault();
		}

		strings.setLocale(l);

		if (tooltipKey != null) {
			button.setToolTipText(strings.get(tooltipKey));
		}
	}

} // end of LocalizedColorWell().
