/*
 * Builds check boxes for spelling-checker options, each stored under a SpellCheck key. The three
 * case and address options default to true; the other two default to false and appear only when
 * showAll is true.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.spell.SpellCheck;

/**
 * Which words the spelling checker skips. With showAll false only the common choices are shown.
 */
public class SpellCheckPreference extends KeyedPreference {
	public SpellCheckPreference(boolean showAll) {
		super("SpellCheckPreference.Name", PreferenceGroup.SPELLCHECK_GROUP);
		addCheckBox(SpellCheck.SPELL_IGNOREUPPERCASE, "SpellCheckPreference.IgnoreUpperCase", true);
		addCheckBox(SpellCheck.SPELL_IGNOREMIXEDCASE, "SpellCheckPreference.IgnoreMixedCase", true);
		addCheckBox(SpellCheck.SPELL_IGNOREINTERNETADDRESSES, "SpellCheckPreference.IgnoreInternetAddresses", true);
		if (showAll) {
			addCheckBox(SpellCheck.SPELL_IGNOREDIGITWORDS, "SpellCheckPreference.IgnoreDigitWords", false);
			addCheckBox(SpellCheck.SPELL_IGNORESENTENCECAPITALIZATION, "SpellCheckPreference.IgnoreSentenceCapitalization", false);
		}
		finishPanel();
	}
}
