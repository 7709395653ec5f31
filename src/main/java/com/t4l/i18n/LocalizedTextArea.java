/*
 * Shows text taken from one of two sources: a LocalizedString, or a key looked up in a Strings
 * instance. updateLocale reads the source again and uses the LocalizedString first. With neither
 * source set, it clears the text and the tooltip.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JTextArea;

public class LocalizedTextArea extends JTextArea implements Localizable {
	
	
	public LocalizedTextArea(Strings strings) {
		// Starts with the empty string as the key.
		this(strings, "");
	}

	
	public LocalizedTextArea(Strings strings, String key) {
		super(strings.get(key));
		this.strings = strings;
		this.key = key;
	}
	
	
	public LocalizedTextArea(Strings strings, String key, int rows, int columns) {
		super(strings.get(key), rows, columns);
		this.strings = strings;
		this.key = key;
	}

	
	public LocalizedTextArea(LocalizedString localizedString) {
		super(localizedString.getLocalizedText());
		this.localizedString = localizedString;
	}
	

	/**
	 * Get the resource bundle key
	 */
	public String getKey() {
		return key;
	}

	
	public LocalizedTextArea(String key) {
		this(Strings.DEFAULT, key);
	}
	

	public void setKey(String key) {
		this.key = key;
		// Dropping the LocalizedString makes updateLocale use the key path.
		localizedString = null;
		updateLocale(null);
	}
	

	public void setText(LocalizedString newText) {
		localizedString = newText;
		if (newText != null) {
			setText(newText.getLocalizedText());
		}
	}


	public void updateLocale(Locale l) {
		if (localizedString != null) {
			// A null locale refreshes the text in the current locale without switching it.
			if (l != null) {
				localizedString.updateLocale(l);
			}
			setText(localizedString.getLocalizedText());
		} else if (strings != null && key != null) {
			if (l != null) {
				strings.setLocale(l);
			}
			setText(strings.get(key));
			// The tooltip comes from key plus "Tip", for example "save" gives "saveTip". It is set
			// only when that entry exists.
			String tooltip = strings.get(key + "Tip");
			if (tooltip != null) {
				setToolTipText(tooltip);
			}
		} else {
			setText("");
			setToolTipText("");
		}
	}


	String key;
	Strings strings;
	LocalizedString localizedString;	
}
