/*
 * Wraps one option of a transition as a localized string: equality compares only the option's key,
 * and the name accessors return either that raw key or its localized text.
 */
package com.t4l.transition;

import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.io.Serializable;

/**
 * Each transition can have 0 or more options.  This class encapsulates a single option.
 */
public class TransitionOption extends LocalizedString.Basic implements Serializable {
	public TransitionOption(Strings strings, String optionNameKey) {
		super(strings, optionNameKey);
	}

	public boolean equals(Object obj) {
		if (! (obj instanceof TransitionOption)) {
			return false;
		}
		TransitionOption other = (TransitionOption)obj;
		if (other == this) {
			return true;
		} else {
			// Options whose keys match are equal even if they were built from different Strings
			// sources.
			return other.key.equals(key);
		}
	}
	
	/**
	 * Returns the untranslated key, which TransitionManager.Legacy matches when finding an option
	 * by name.
	 */
	public String getName() {
		return getKey();
	}
	
	public String getLocalizedName() {
		return getLocalizedText();
	}
}
