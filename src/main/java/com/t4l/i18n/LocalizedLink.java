package com.t4l.i18n;

import com.t4l.swing.JLink;
import com.t4l.util.Strings;

import java.awt.Cursor;
import java.util.Locale;

/**
 * A link whose text and optional tool tip are keys that follow the locale. It has no location of
 * its own: clicking it runs the action listeners it is given.
 */
public class LocalizedLink extends JLink implements Localizable {
	Strings strings;
	String key;
	String toolTipKey;

	public LocalizedLink(Strings strings, String key, String toolTipKey) {
		super(strings.get(key));
		setLinkLocation(null);
		this.strings = strings;
		this.key = key;
		this.toolTipKey = toolTipKey;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		updateLocale(strings.getLocale());
	}

	public void updateLocale(Locale l) {
		if (strings == null || key == null)
			return;
		strings.setLocale(l);
		setText(strings.get(key));
		if (toolTipKey != null)
			setToolTipText(strings.get(toolTipKey));
	}
}
