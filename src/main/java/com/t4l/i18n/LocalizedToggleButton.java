/*
 * Keeps a LocalizedString for the toggle button's text and another for its tooltip, so
 * updateLocale can switch each one's locale and show the result again. The String-based setText
 * and setToolTipText on the superclass change only what is shown, not the stored LocalizedStrings.
 */
package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JToggleButton;

public class LocalizedToggleButton extends JToggleButton implements Localizable {
	
	public LocalizedToggleButton(Strings strings, String key) {
		this(new LocalizedString.Basic(strings, key), null);
	}

	
	public LocalizedToggleButton(String key) {
		this(new LocalizedString.Basic(key));
	}
	
	
	public LocalizedToggleButton(LocalizedString localizedString, Icon icon) {
		// A null LocalizedString, as with the icon-only constructor, gives a button with no text.
		super(localizedString == null ? null : localizedString.getLocalizedText(), icon);
		this.localizedString = localizedString;
		// Fill in a basic tooltip as a nice default
		if (localizedString instanceof LocalizedString.Basic) {
			String key = ((LocalizedString.Basic)localizedString).getKey();
			// Key "save" gives tooltip key "saveTip". The lookup uses Strings.DEFAULT, not the
			// Strings passed to the constructor.
			String tipKey = key + "Tip";
			LocalizedString.Basic tooltipKey = new LocalizedString.Basic(tipKey);
			if (tooltipKey.getLocalizedText() != null && tooltipKey.getLocalizedText().length() > 0) {
				setToolTipText(tooltipKey);
			}
		}
	}
	

	public LocalizedToggleButton(LocalizedString localizedString) {
		this(localizedString, null);
	}
	
	
	public LocalizedToggleButton(Icon icon) {
		this(null, icon);
	}
	
	
	public void setToolTipText(LocalizedString tooltip) {
		localizedTooltip = tooltip;
		// A null tooltip clears the stored LocalizedString but leaves the tooltip text already
		// shown.
		if (tooltip != null) {
			super.setToolTipText(tooltip.getLocalizedText());
		}
	}
	
	
	public void setText(LocalizedString newText) {
		localizedString = newText;
		if (newText != null) {
			super.setText(newText.getLocalizedText());
		}
	}

	
	public void updateLocale(Locale l) {
		if (localizedString != null) {
			localizedString.updateLocale(l);
			// This resolves to the inherited setText(String), so localizedString is not replaced.
			setText(localizedString.getLocalizedText());
		}
		if (localizedTooltip != null) {
			localizedTooltip.updateLocale(l);
			// Like the text, this calls the inherited String version and keeps localizedTooltip.
			setToolTipText(localizedTooltip.getLocalizedText());
		}
	}
	

	LocalizedString localizedString;
	LocalizedString localizedTooltip;
}
