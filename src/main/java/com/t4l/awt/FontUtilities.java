package com.t4l.awt;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

/** Finds installed fonts by name. */
public class FontUtilities {
	static String[] allFonts;
	static final String[] STYLE_WORDS = { " bold", " italic", " oblique", " regular", " plain", " medium", " roman" };

	/** The families of the installed fonts, in order. */
	public static synchronized String[] getAllFonts() {
		if (allFonts == null) allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		return allFonts.clone();
	}

	/** Arial 24 point, or the sans serif font where there is no Arial. */
	public static Font defaultFont() {
		return findFont("Arial", false).deriveFont(24f);
	}

	public static Font findFont(String name) {
		return findFont(name, true);
	}

	/**
	 * The installed family of that name (case aside); with approximate, else the first family
	 * that starts with the name ("Comic Sans" finds "Comic Sans MS"). Failing that, the sans
	 * serif font. The size is 12.
	 */
	public static Font findFont(String name, boolean approximate) {
		String family = findFamily(name, approximate);
		return new Font(family == null ? "SansSerif" : family, Font.PLAIN, 12);
	}

	static String findFamily(String name, boolean approximate) {
		String[] all = getAllFonts();
		for (int i = 0; i < all.length; i++) {
			if (all[i].equalsIgnoreCase(name)) return all[i];
		}
		if (approximate) {
			String lower = name.toLowerCase();
			for (int i = 0; i < all.length; i++) {
				if (all[i].toLowerCase().startsWith(lower)) return all[i];
			}
		}
		return null;
	}

	/** The name without the style words at its end: "Arial Bold Italic" gives "Arial". */
	public static String strip(String name) {
		boolean found = true;
		while (found) {
			found = false;
			for (int i = 0; i < STYLE_WORDS.length; i++) {
				if (name.toLowerCase().endsWith(STYLE_WORDS[i])) {
					name = name.substring(0, name.length() - STYLE_WORDS[i].length()).trim();
					found = true;
				}
			}
		}
		return name;
	}

	/** The installed family that stands for the name (see findFont), unchanged when none does. */
	public static String translateFontName(String name) {
		String family = findFamily(strip(name), true);
		return family == null ? name : family;
	}
}
