package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.Word;

import java.util.List;

/**
 * Checks a single word without any dialog.
 */
public class SimpleSpellCheck {
	/**
	 * @param word the word to check
	 * @param dictionary the dictionary to check against; null for the loaded dictionary of the
	 *   current language
	 * @return null if the word is spelled correctly (or no dictionary is loaded), else the
	 *   suggested spellings, possibly none
	 */
	public static String[] checkSpelling(String word, SpellDictionary dictionary) {
		if (dictionary == null) {
			if (!SpellCheck.isActive()) {
				return null;
			}
			dictionary = SpellCheck.dict;
		}
		if (dictionary.isCorrect(word)) {
			return null;
		}
		List suggestions = dictionary.getSuggestions(word, 0);
		String[] s = new String[suggestions.size()];
		for (int i = 0; i < s.length; i++) {
			Object o = suggestions.get(i);
			s[i] = (o instanceof Word) ? ((Word)o).getWord() : o.toString();
		}
		return s;
	}
}
