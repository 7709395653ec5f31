package com.t4l.spell;

/**
 * A misspelled word found in a text, where it starts, and the words suggested in its place.
 */
public class Misspelling {
	public final int position;
	public final String misspelledWord;
	public final String[] suggestions;

	public Misspelling(int position, String misspelledWord, String[] suggestions) {
		this.position = position;
		this.misspelledWord = misspelledWord;
		this.suggestions = suggestions;
	}
}
