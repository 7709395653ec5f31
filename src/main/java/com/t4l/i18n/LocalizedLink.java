package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;

/**
 * A button drawn as an underlined text link. Its text and optional tool tip are keys that follow
 * the locale.
 */
public class LocalizedLink extends JButton implements Localizable {
	Strings strings;
	String key;
	String toolTipKey;

	public LocalizedLink(Strings strings, String key, String toolTipKey) {
		this.strings = strings;
		this.key = key;
		this.toolTipKey = toolTipKey;
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		Map attributes = getFont().getAttributes();
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		setFont(new Font(attributes));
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
