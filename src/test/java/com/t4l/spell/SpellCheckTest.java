/*
 * Builds a throwaway dictionary in a temporary media folder and checks that the spell checker
 * accepts a listed word and offers it as a suggestion for a misspelling. loadDictionary points
 * SystemConfiguration.mediaDirectory at the temporary folder, reinitialises MiscIO and starts
 * SpellCheck, polls until the checker is active, then restores the old folder and reinitialises
 * MiscIO again.
 */
package com.t4l.spell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.t4l.SystemConfiguration;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class SpellCheckTest {

	/**
	 * Loads a dictionary of the words, as the programs load Dictionaries/en_US.dic of the media folder at
	 * their start: a zip whose first entry lists the words. A process loads one only once.
	 */
	public static void loadDictionary(String words) throws Exception {
		File media = Files.createTempDirectory("media").toFile();
		File dictionaries = new File(media, "Dictionaries");
		dictionaries.mkdirs();
		// The dictionary is a zip at Dictionaries/en_US.dic whose entry holds the words, one per
		// line.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dictionaries, "en_US.dic")));
		zip.putNextEntry(new ZipEntry("american-english"));
		zip.write(words.getBytes());
		zip.close();
		String mediaDirectory = SystemConfiguration.mediaDirectory;
		// The old directory is saved first and restored in the finally block, so later code sees
		// the usual folder even if initialising fails.
		SystemConfiguration.mediaDirectory = media.getPath() + File.separator;
		MiscIO.initialize();
		try {
			SpellCheck.initialize();
			// Polls up to 100 times at 100 ms, about ten seconds, and returns even if the checker
			// never becomes active.
			for (int i = 0; i < 100 && !SpellCheck.isActive(); i++)
				Thread.sleep(100);
		} finally {
			SystemConfiguration.mediaDirectory = mediaDirectory;
			MiscIO.initialize();
		}
	}

	@Test
	public void aMisspeltWordIsFoundWithTheDictionaryWordSuggested() throws Exception {
		loadDictionary("the\nturns\nword\nworld\n");
		// A null result means the word is spelt correctly; a misspelling yields an array of
		// suggestions.
		assertNull(SimpleSpellCheck.checkSpelling("world", null));
		assertTrue(Arrays.asList(SimpleSpellCheck.checkSpelling("wrold", null)).contains("world"));
		assertFalse(SpellCheck.getSpellChecker().isCorrect("wrold"));
	}
}
