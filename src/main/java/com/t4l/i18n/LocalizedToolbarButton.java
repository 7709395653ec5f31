/*
 * Derives a toolbar button's label and tooltip from a resource key in a Strings instance. Each
 * constructor builds the superclass first and then calls init. init falls back to Strings.DEFAULT,
 * sets the tooltip key to key plus "Tip", and applies the Strings' current locale. updateLocale
 * resolves the label and the tooltip through chains of lookups, then localizes any popup menu.
 */
package com.t4l.i18n;

import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Localized sub-class of ToolbarButton
 */
public class LocalizedToolbarButton extends ToolbarButton implements Localizable {
	
	public LocalizedToolbarButton(Action action, Strings strings, String key) {
		super(action);
		init (strings, key);
	}
	
	
	/**
	 * Runs after the superclass constructor, so the text and tooltip set here replace the ones the
	 * superclass set.
	 */
	private void init(Strings strings, String key) {
		this.strings = strings;
		if (strings == null) {
			this.strings = Strings.DEFAULT;
		}
		this.key = key;
		// A null or empty key leaves no tooltip key, and updateLocale then tries its other
		// sources.
		if (key != null && key.length() > 0) {
			tooltipKey = key + "Tip";
		} else {
			tooltipKey = null;
		}
		updateLocale(this.strings.getLocale());
	}

	
	
	public LocalizedToolbarButton(Action action, int inset, boolean borderAlwaysPainted, 
			boolean toggle, boolean minimizeInSmallScreenMode, Strings strings, String key) {
		super(action, inset, borderAlwaysPainted, toggle, minimizeInSmallScreenMode);
		init(strings, key);
	}

	
	
	public LocalizedToolbarButton(String imageFile, String text, String tip, Strings strings, String key) {
		super(imageFile, text, tip);
		init(strings, key);
	}

	
	
	public LocalizedToolbarButton(String imageFile, String text, String tip, int inset, 
			boolean borderAlwaysPainted, boolean toggle, Strings strings, String key) {
		super(imageFile, text, tip, inset, borderAlwaysPainted, toggle);
		init(strings, key);
	}

	
	
	public LocalizedToolbarButton(Icon icon, String tip, Strings strings, String key) {
		super(icon, tip);
		init(strings, key);
	}

	
	
	public LocalizedToolbarButton(Icon icon, String text, String tip, Strings strings, String key) {
		super(icon, text, tip);
		init(strings, key);
	}

	
	
	public LocalizedToolbarButton(Icon icon, String text, String tip, int inset, 
			boolean borderAlwaysPainted, boolean toggle, Strings strings, String key) {
		super(icon, text, tip, inset, borderAlwaysPainted, toggle);
		init(strings, key);
	}
	
	
	
	public void setKey(String key) {
		// Neither the text nor the tooltip key changes until the next updateLocale.
		this.key = key;		
	}
	
	
	public void setToolTipKey(String tipKey) {
		this.tooltipKey = tipKey;
		// Unlike setKey, this refreshes at once using the current locale.
		if (strings != null) {
			updateLocale(strings.getLocale());
		}
	}
	
	
	public void setStrings(Strings strings) {
		// Takes effect at the next updateLocale. A null value makes updateLocale do nothing.
		this.strings = strings;
	}
	

	public void updateLocale(Locale l) {
		if (strings == null) {
			return;
		}
		strings.setLocale(l);
		if (key != null) {
			// For key "save", the lookups are "saveButton", then "saveMenu", then "save", and the
			// first non-null result wins. If none is found, the current text stays.
			String buttonName = strings.get(key + "Button");
			if (buttonName == null) {
				buttonName = strings.get(key + "Menu");
			}
			if (buttonName == null) {
				buttonName = strings.get(key);
			}
			if (buttonName != null) {
				setText(buttonName);
			}
		}
		
		String toolTipText = null;
		if (tooltipKey != null) {
			toolTipText = strings.get(tooltipKey);
		}
		// key plus "Tip" is tried only when no tooltip key is set at all.
		if (toolTipText == null && tooltipKey == null && key != null) {
			toolTipText = strings.get(key + "Tip");
		}
		if (toolTipText == null && key != null) {
			toolTipText = strings.get(key);
		}
		// The action's short description is used only when no resource entry matched.
		if (toolTipText == null) {
			// Fall back to the action's short description
			Action action = getAction();
			if (action != null) {
				toolTipText = (String)action.getValue(Action.SHORT_DESCRIPTION);
			}
		}
		if (toolTipText == null) {
			// As a last resort the raw tooltip key is shown. It may be null, which leaves no
			// tooltip.
			toolTipText = tooltipKey;
		}
		super.setToolTipText(toolTipText);
		// The popup menu's items are localized with the same locale.
		if (getPopupMenu() != null) {
			Localization.update(getPopupMenu(), l);
		}
	}
	
	
	Strings strings;
	String key;
	String tooltipKey;
}
