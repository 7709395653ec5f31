package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryASpell;
import com.t4l.io.FileManager;
import com.t4l.util.DiskHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Spell dictionary that groups words by their getCode value in a DiskHashMap, each code mapping to
 * a String[] of the words that share it.
 */
public class SpellDictionaryDiskBased extends SpellDictionaryASpell {

	protected DiskHashMap mainDictionary;
	private File dictFile = null;

	public SpellDictionaryDiskBased(Reader wordList) throws IOException {
		super((File) null);
		mainDictionary = new DiskHashMap(1024 * 1024 * 5, 1024 * 1024);
		createDictionary(new BufferedReader(wordList));
	}

	public SpellDictionaryDiskBased(Map dict) throws IOException {
		this(null, dict);
	}

	public SpellDictionaryDiskBased(File file, Map dict) throws IOException {
		super((File) null);
		long s = System.currentTimeMillis();
		if (file == null) {
			// With no file given, the map is backed by a new temporary file.
			file = FileManager.createTempFile(-1, null, "spellcheck", "dict", false);
		}
		mainDictionary = new DiskHashMap(file, 1024 * 1024 * 5, 1024 * 1024);
		Set keys = dict.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			Object k = i.next();
			List v = (List) dict.get(k);
			// Each value of dict must be a List of Strings; it is stored as a String[] because
			// every lookup here casts map values to String[].
			mainDictionary.put(k, (String[]) v.toArray(new String[v.size()]));
		}
		System.out.println("SpellDictionaryDiskBased contructed: " + (System.currentTimeMillis() - s));
	}

	public SpellDictionaryDiskBased(DiskHashMap dict) throws IOException {
		super((File) null);
		mainDictionary = dict;
	}

	protected DiskHashMap getMainDictionary() {
		return mainDictionary;
	}

	/**
	 * Adds the words of the given file, one per line, skipping words that are already present.
	 */
	public void addDictionary(File wordList) throws FileNotFoundException, IOException {
		BufferedReader in = new BufferedReader(new FileReader(wordList));
		try {
			addDictionaryHelper(in);
		} finally {
			in.close();
		}
	}

	public void addDictionary(Reader wordList) throws IOException {
		addDictionaryHelper(new BufferedReader(wordList));
	}

	/**
	 * Adds a word to the dictionary, and, if this dictionary has a file associated with it, writes
	 * the word to the file
	 * 
	 * @param word
	 *            The word to add
	 */
	public void addWord(String word) {
		putWord(word);

		// Words are appended to the file only when dictFile is set; otherwise they live only in
		// the map.
		if (dictFile == null) {
			return;
		}
		try {
			FileWriter w = new FileWriter(dictFile.toString(), true);
			w.write(word);
			w.write("\n");
			w.close();
		} catch (IOException ex) {
			System.out.println("Error writing to dictionary file");
		}
	}

	/**
	 * Sets up the dictionary, filling the dictionary hashmap with the words read from the given
	 * reader
	 */
	protected void createDictionary(BufferedReader in) throws IOException {
		String line = "";
		// The pass that reads null skips through the continue, and the null then ends the loop;
		// empty lines are skipped.
		while (line != null) {
			line = in.readLine();
			if (line == null || !(line.length() > 0)) {
				continue;
			}
			line = new String(line.toCharArray());
			putWord(line);

		}
	}

	protected void addDictionaryHelper(BufferedReader in) throws IOException {
		String line = "";
		while (line != null) {
			line = in.readLine();
			if (line == null || !(line.length() > 0)) {
				continue;
			}
			line = new String(line.toCharArray());
			putWordUnique(line);
		}
	}

	protected void putWord(String word) {
		String code = getCode(word);
		/* loads the list of words with soundex code of code */
		String[] s;

		s = (String[]) mainDictionary.get(code);
		if (s == null) {
			s = new String[0];
		}
		// The stored array is replaced by a copy one longer and put back, so the map holds the
		// change; duplicates are not checked here.
		String[] s2 = new String[s.length + 1];
		System.arraycopy(s, 0, s2, 0, s.length);
		s2[s2.length - 1] = word;
		mainDictionary.put(code, s2);
	}

	protected void putWordUnique(String word) {
		String code = getCode(word);
		/* loads the list of words with soundex code of code */
		Vector list;
		boolean isAlready = false;

		String[] existing = (String[]) mainDictionary.get(code);
		list = existing == null ? null : new Vector(Arrays.asList(existing));
		if (list != null) {
			/* check for identical words (same spelling, ignoring case) */
			for (int i = 0; i < list.size(); i++) {
				// A word differing only in case counts as present, so the first spelling added is
				// kept.
				if (word.equalsIgnoreCase((String) list.elementAt(i))) {
					isAlready = true;
					break;
				}
			}
			if (!isAlready) {
				/* if not, add it */
				list.addElement(word);
				mainDictionary.put(code, (String[]) list.toArray(new String[list.size()]));
			}
		} else {
			/* if the soundex entry does not exist */
			list = new Vector();
			list.addElement(word);
			mainDictionary.put(code, (String[]) list.toArray(new String[list.size()]));
		}
	}

	/**
	 * Returns a list of Strings for words with the soundex code.
	 * 
	 * @param code
	 *            The soundex code
	 * @return List The list of words
	 */
	public List getWords(String code) {
		String[] mainDictResult = (String[]) mainDictionary.get(code);

		// An unknown code gives an empty list, never null.
		if (mainDictResult == null) {
			return new Vector();
		}

		Vector v = new Vector(mainDictResult.length);
		for (int a = 0; a < mainDictResult.length; a++) {
			v.add(mainDictResult[a]);
		}

		return v;
	}

	/**
	 * Recently accepted words, most recent first, capped at 1000 entries so repeat checks skip the
	 * map lookup.
	 */
	LinkedList validWords = new LinkedList();

	public boolean isCorrect(String word) {
		// A hit only moves the word to the front, so the size cannot grow and no trimming is
		// needed.
		boolean b = validWords.remove(word);
		if (b) {
			validWords.addFirst(word);
			return true;
		}
		String key = getCode(word);
		List possible = getWords(key);
		if (possible.contains(word)) {
			validWords.addFirst(word);
			while (validWords.size() > 1000) {
				validWords.removeLast();
			}
			return true;
		} else if (possible.contains(word.toLowerCase())) {
			validWords.addFirst(word.toLowerCase());
			while (validWords.size() > 1000) {
				validWords.removeLast();
			}
			return true;
		}
		return false;
	}

}
