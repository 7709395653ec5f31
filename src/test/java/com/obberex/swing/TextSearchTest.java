/*
 * Checks that TextSearch.find moves the selection to the next match, wraps at the end, and leaves
 * the selection alone when nothing matches.
 */
package com.obberex.swing;

import static org.junit.Assert.assertEquals;

import javax.swing.JTextArea;

import org.junit.Test;

public class TextSearchTest {

	@Test
	public void textSearchSelectsTheNextMatchAndWraps() {
		JTextArea text = new JTextArea("One two one TWO");
		text.select(0, 0);
		assertEquals(true, TextSearch.find(text, "two", true, false));
		assertEquals(4, text.getSelectionStart());
		assertEquals(true, TextSearch.find(text, "two", true, false));
		// The search starts after the current selection, and with case ignored, "TWO" at 12 is the
		// next match.
		assertEquals(12, text.getSelectionStart());
		// wraps around the end, and a case-sensitive search skips "TWO"
		assertEquals(true, TextSearch.find(text, "two", true, true));
		assertEquals(4, text.getSelectionStart());
		assertEquals(true, TextSearch.find(text, "one", false, true));
		// With case counted, only the lowercase "one" at 8 matches; "One" at 0 does not.
		assertEquals(8, text.getSelectionStart());
		assertEquals(false, TextSearch.find(text, "three", true, false));
		// A failed search returns false and keeps the selection at 8.
		assertEquals(8, text.getSelectionStart());
	}
}
