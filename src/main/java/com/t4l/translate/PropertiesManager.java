package com.t4l.translate;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The properties of a translation project. Each entry maps a key to a Hashtable that holds the
 * property's file (BASENAME_KEY), name, original text and comment, and one translation per
 * language code.
 */
public class PropertiesManager extends Hashtable {
	/** The language of the files without a language suffix. */
	public static final String DEFAULT_LANGUAGE = "default";

	public static final String BASENAME_KEY = "#basename";
	public static final String NAME_KEY = "#name";
	public static final String ORIGINAL_KEY = "#original";
	public static final String COMMENT_KEY = "#comment";

	private Vector languages = new Vector();

	/**
	 * The key of a property: its file's base name and its name, e.g.
	 * "com/t4l/resources/messages:okButton".
	 */
	public static String makeKey(String baseName, String name) {
		return baseName + ":" + name;
	}

	public void addEntry(Object key, Hashtable entry) {
		put(key, entry);
	}

	/**
	 * Returns the entry for the property, made empty with its file and name when it is new.
	 */
	Hashtable getEntry(String baseName, String name) {
		String key = makeKey(baseName, name);
		Hashtable h = (Hashtable)get(key);
		if (h == null) {
			h = new Hashtable();
			h.put(BASENAME_KEY, baseName);
			h.put(NAME_KEY, name);
			h.put(ORIGINAL_KEY, "");
			addEntry(key, h);
		}
		return h;
	}

	public void addLanguage(String language) {
		if (!languages.contains(language))
			languages.add(language);
	}

	/**
	 * A copy of the list of translation languages, in the order they were added.
	 */
	public Vector getAvailableLanguages() {
		return new Vector(languages);
	}
}
