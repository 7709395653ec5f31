/*
 * Offers the interface locales as one choice stored under Strings.LOCALE_KEY, with a label key per
 * locale and the default locale preselected.
 */
package com.t4l.prefs.general;

import com.t4l.i18n.Localization;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

/**
 * The language of the interface. Saving a new choice relocalizes every open window.
 */
public class LanguagePreference extends KeyedPreference {
	public LanguagePreference() {
		super("LanguagePreference.Name", PreferenceGroup.LANGUAGE_GROUP);
		addChoice(Strings.LOCALE_KEY, "LanguagePreference.Label",
				new String[] { Strings.LOCALE_DEFAULT, Strings.LOCALE_ENGLISH, Strings.LOCALE_ENGLISH_UK, Strings.LOCALE_ENGLISH_CA,
						Strings.LOCALE_SPANISH, Strings.LOCALE_FRENCH },
				new String[] { "LanguagePreference.Default", "LanguagePreference.English", "LanguagePreference.EnglishUK",
						"LanguagePreference.EnglishCA", "LanguagePreference.Spanish", "LanguagePreference.French" },
				Strings.LOCALE_DEFAULT);
		finishPanel();
	}

	public boolean save() throws Exception {
		// Reads the stored locale before and after the base save, so Localization.reset runs only
		// when the choice changed; saving the same language does not reset anything.
		String old = PreferenceManager.roaming.getString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
		super.save();
		if (!old.equals(PreferenceManager.roaming.getString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT)))
			Localization.reset();
		return true;
	}
}
