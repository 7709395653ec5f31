/*
 * Writes .properties bundles into a temporary folder and loads the whole folder with
 * ReadProperties into a PropertiesManager. Each key of each base name becomes one Hashtable entry.
 * That entry holds the base text, the comment just above the key, the base name, the key and one
 * value per language found in suffixed files. The tests also cover line continuations, unicode
 * escapes and an underscore inside a base name.
 */
package com.t4l.translate;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadPropertiesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	@Test
	public void folderOfBundlesGivesOriginalsCommentsAndTranslations() throws Exception {
		File root = folder.getRoot();
		// The backslash-newline joins "first " with the next line and drops that line's leading
		// spaces, giving "first second". The comment line belongs only to ok, the key right below
		// it.
		write(new File(root, "res/messages.properties"), "# Shown on the button\nok=OK\nlong=first \\\n  second\nplain=Caf\\u00e9\n");
		write(new File(root, "res/messages_fr.properties"), "ok=D'accord\n");

		PropertiesManager pm = new PropertiesManager();
		new ReadProperties().load(root, pm);

		// Entries are found by a key built from the base name, without the .properties suffix, and
		// the property name.
		Hashtable ok = (Hashtable)pm.get(PropertiesManager.makeKey("res/messages", "ok"));
		assertEquals("OK", ok.get(PropertiesManager.ORIGINAL_KEY));
		assertEquals("Shown on the button", ok.get(PropertiesManager.COMMENT_KEY));
		assertEquals("D'accord", ok.get("fr"));
		assertEquals("res/messages", ok.get(PropertiesManager.BASENAME_KEY));
		assertEquals("ok", ok.get(PropertiesManager.NAME_KEY));

		Hashtable longEntry = (Hashtable)pm.get(PropertiesManager.makeKey("res/messages", "long"));
		assertEquals("first second", longEntry.get(PropertiesManager.ORIGINAL_KEY));
		assertEquals(null, longEntry.get(PropertiesManager.COMMENT_KEY));
		Hashtable plain = (Hashtable)pm.get(PropertiesManager.makeKey("res/messages", "plain"));
		assertEquals("Caf\u00e9", plain.get(PropertiesManager.ORIGINAL_KEY));

		// Three keys in the base file give three entries. The French file adds a value to an
		// existing entry rather than making a new one, and fr is the only language.
		assertEquals(3, pm.size());
		assertEquals(1, pm.getAvailableLanguages().size());
		assertEquals("fr", pm.getAvailableLanguages().get(0));
	}

	@Test
	public void underscoreInABaseNameIsNoLanguage() throws Exception {
		File root = folder.getRoot();
		// The _fr suffix is the language and my_messages stays whole as the base name, so both
		// files feed a single entry.
		write(new File(root, "res/my_messages.properties"), "ok=OK\n");
		write(new File(root, "res/my_messages_fr.properties"), "ok=D'accord\n");

		PropertiesManager pm = new PropertiesManager();
		new ReadProperties().load(root, pm);

		Hashtable ok = (Hashtable)pm.get(PropertiesManager.makeKey("res/my_messages", "ok"));
		assertEquals("OK", ok.get(PropertiesManager.ORIGINAL_KEY));
		assertEquals("D'accord", ok.get("fr"));
		assertEquals(1, pm.size());
		assertEquals(1, pm.getAvailableLanguages().size());
	}
}
