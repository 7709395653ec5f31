package com.obberex.swing;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Finds text in a text component.
 */
public class TextSearch {

	/**
	 * Selects the next occurrence of a phrase in the text of a component (the text its document
	 * holds, not its markup). The search starts at the selection and wraps around the end.
	 * @param forward whether to search toward the end of the text.
	 * @param matchCase whether upper and lower case must match.
	 * @return whether the phrase was found.
	 */
	public static boolean find(JTextComponent text, String phrase, boolean forward, boolean matchCase) {
		Document doc = text.getDocument();
		String s;
		try {
			s = doc.getText(0, doc.getLength());
		} catch(BadLocationException e) {
			throw new RuntimeException(e);
		}
		if(!matchCase) {
			s = s.toLowerCase();
			phrase = phrase.toLowerCase();
		}
		int index;
		if(forward) {
			index = s.indexOf(phrase, text.getSelectionEnd());
			if(index==-1)
				index = s.indexOf(phrase);
		} else {
			index = s.lastIndexOf(phrase, text.getSelectionStart() - 1);
			if(index==-1)
				index = s.lastIndexOf(phrase);
		}
		if(index==-1)
			return false;
		text.select(index, index + phrase.length());
		return true;
	}
}
